package com.garlevel.dua;

/**
 * Receives the download result for the AudioItem
 * represented by this track.
 */
final class Audio452576DownloadCallback implements Downloader.DownloadCallback {
    
    private final Audio452576 audio;
    private final AudioItem item;
    
    Audio452576DownloadCallback(Audio452576 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    // A result was delivered for the AudioItem
    @Override
    public void onDownloadResult(DownloadResult result) {
        // Hands the item together with its result to the owning Audio452576 instance.
        Audio452576.onTrackDownloaded(audio, item, result);
    }
    
    // Keeps the message for the status codes -3 and -1
    @Override
    public void onDownloadStatus(String message, final int status) {
        // Any other status leaves the previously stored errorMessage untouched.
        if (status == -3 || status == -1) {
            audio.errorMessage = message;
        }
    }

}
