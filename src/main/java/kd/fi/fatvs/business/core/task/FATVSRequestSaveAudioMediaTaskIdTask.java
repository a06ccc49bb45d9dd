/*
 * Asks the media generation service (at the URL of the setting fatvs.media.url) to generate the
 * audio or video of a fatvs_audio_video_managem record, and saves the task id it answers on the
 * record, marked as in generation. A refused or failed request marks the record -1 and throws.
 */
package kd.fi.fatvs.business.core.task;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FATVSRequestSaveAudioMediaTaskIdTask {
    private static final FATVSRequestSaveAudioMediaTaskIdTask INSTANCE = new FATVSRequestSaveAudioMediaTaskIdTask();
    private static final String ENTITY = "fatvs_audio_video_managem";
    /** generate_status of a record whose task is running; "1" is generated, "0" not yet, "-1" failed. */
    private static final String GENERATING = "2";
    private static final String FAILED = "-1";
    private final HttpClient client = HttpClient.newHttpClient();

    public static FATVSRequestSaveAudioMediaTaskIdTask getInstance() {
        return INSTANCE;
    }

    public void requestAndSaveAudioTaskId(Long id, String content) {
        requestAndSave(id, "audio", content, null);
    }

    public void requestAndSaveMediaTaskId(Long id, String content, Map<String, Object> params) {
        requestAndSave(id, "video", content, params);
    }

    private void requestAndSave(Long id, String type, String content, Map<String, Object> params) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        Map<String, Object> body = new HashMap<>(4);
        body.put("type", type);
        body.put("content", content);
        body.put("params", params);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("fatvs.media.url")))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(SerializationUtils.toJsonString(body))).build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            Map<?, ?> answer = SerializationUtils.fromJsonString(response.body(), Map.class);
            if (response.statusCode() != 200 || answer.get("taskId") == null) {
                throw new IOException("media service refused: " + response.body());
            }
            record.set("taskid", answer.get("taskId").toString());
            record.set("generate_status", GENERATING);
            BusinessDataServiceHelper.save(record);
        } catch (IOException | InterruptedException | RuntimeException e) {
            record.set("generate_status", FAILED);
            BusinessDataServiceHelper.save(record);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
