/*
 * One par entry built by SmilParser. It pairs a text file and fragment id with an audio file and
 * clip times, and uses Gson keys for JSON.
 */
package air.net.hkedcity.apps.edbookshelf.reader;

import com.google.gson.annotations.SerializedName;

class SmilPar {
    @SerializedName("seq")
    String seqNo;
    @SerializedName("start")
    String startTime;
    @SerializedName("end")
    String endTime;
    @SerializedName("src")
    String audioPath;
    @SerializedName("srcId")
    String srcId;
    @SerializedName("filepath")
    String textFilePath;
    @SerializedName("parentId")
    String parentId;
}
