/*
 * Forwards stream metadata for one AudioItem to Audio321506.showTrackInfo and records the error id
 * of some failures.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

final class Audio321506_StreamMetadataCallback implements MetadataTask.PlaylistCallback {
    final Audio321506 audio;
    final AudioItem item;

    Audio321506_StreamMetadataCallback(Audio321506 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorId, int httpCode) {
        // Only codes -3 and -1 store errorId in lastBadHtml. Any other code is ignored and no
        // dialog is touched.
        switch (httpCode) {
            case -3:
            case -1:
                audio.lastBadHtml = errorId;
                break;
        }
    }
}
