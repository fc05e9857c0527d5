/*
 * Holds one SMIL par entry: a text path, an audio path, and the audio clip's start and end times
 * in seconds.
 */
package air.net.hkedcity.apps.edbookshelf.smil;

public class SmilParagraph {

    private String audioPath;
    private String textPath;

    // in seconds
    private double clipBegin;
    /**
     * -1 when the SMIL gave no clipEnd; 0 if the par had no audio element.
     */
    private double clipEnd;

    public double getClipBegin() {
        return clipBegin;
    }

    public void setClipBegin(double clipBegin) {
        this.clipBegin = clipBegin;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public double getClipEnd() {
        return clipEnd;
    }

    public void setClipEnd(double clipEnd) {
        this.clipEnd = clipEnd;
    }

    public void setTextPath(String textPath) {
        this.textPath = textPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getTextPath() {
        return textPath;
    }
}
