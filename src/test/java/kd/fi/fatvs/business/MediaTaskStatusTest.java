/*
 * Runs FATVSRequestSaveAudioMediaTaskIdTask against the media service that FormTestSupport starts,
 * then reloads the fatvs_audio_video_managem record to check what each call left on it. An
 * accepted video request must save a task id and status "2". A refused request and an unreachable
 * URL must both throw IllegalStateException and leave "-1". Records 701 to 703 come from the data
 * that FormTestSupport loads.
 */
package kd.fi.fatvs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fatvs.business.core.task.FATVSRequestSaveAudioMediaTaskIdTask;
import kd.fi.fatvs.formplugin.FormTestSupport;

/** The task id and generate_status that a media request leaves on the record. */
class MediaTaskStatusTest extends FormTestSupport {

    /**
     * Loads the record anew on each call, so each assertion sees what the task saved rather than
     * an object held from before the call.
     */
    private static DynamicObject record(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "fatvs_audio_video_managem");
    }

    @Test
    void acceptedRequestSavesTheTaskIdAsInGeneration() {
        FATVSRequestSaveAudioMediaTaskIdTask.getInstance().requestAndSaveMediaTaskId(703L, "c3", Map.of("fps", 25));
        // The test expects the service's task id for a video request to begin with "video-".
        assertTrue(record(703).getString("taskid").startsWith("video-"));
        assertEquals("2", record(703).getString("generate_status"));
    }

    @Test
    void refusedOrUnreachableRequestMarksFailureAndThrows() {
        FATVSRequestSaveAudioMediaTaskIdTask task = FATVSRequestSaveAudioMediaTaskIdTask.getInstance();
        // A blank content is expected to be refused by the service, so the task saves "-1" before
        // throwing.
        assertThrows(IllegalStateException.class, () -> task.requestAndSaveAudioTaskId(702L, " "));
        assertEquals("-1", record(702).getString("generate_status"));
        String url = System.getProperty("fatvs.media.url");
        // Port 1 on the loopback address is expected to refuse the connection, so client.send
        // fails with an IOException. The finally block restores the URL so later tests reach the
        // service again.
        System.setProperty("fatvs.media.url", "http://127.0.0.1:1/media/task");
        try {
            assertThrows(IllegalStateException.class, () -> task.requestAndSaveAudioTaskId(701L, "c1"));
        } finally {
            System.setProperty("fatvs.media.url", url);
        }
        assertEquals("-1", record(701).getString("generate_status"));
    }
}
