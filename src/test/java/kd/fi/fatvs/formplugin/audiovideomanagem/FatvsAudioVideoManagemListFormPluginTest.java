/*
 * Tests the list plug-in for audio and video records: each test opens the list, selects rows by
 * id, runs a toolbar item or an operation through host.run, and checks the screen text it returns,
 * the forms shown and the stored records. The seeded ids play different roles. 701 has a generated
 * file, a/x.mp3. 702, 705 and 707 are refused for playing in two different ways. 701, 704 and 706
 * are left out of generation. Some cases are judged on the record's status and others on its file,
 * so the same ids give different results per action.
 */
package kd.fi.fatvs.formplugin.audiovideomanagem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fatvs.formplugin.FormTestSupport;

/** The audio and video list of fatvs_audio_video_managem. */
class FatvsAudioVideoManagemListFormPluginTest extends FormTestSupport {

    private FormView openList() {
        return host.open("fatvs_audio_video_managem", "list");
    }

    /**
     * Reloads the record on each call, so the assertions see the generate_status that the
     * operation stored rather than anything the list holds.
     */
    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "fatvs_audio_video_managem").getString("generate_status");
    }

    @Test
    void playOnlineOpensThePlayerOrTellsWhy() {
        openList();
        host.run("select 701");
        // The player opens as a modal form titled with the record's number. It receives the file
        // path and the employee id as a Long, which is why the assertion compares with 101L.
        host.run("item playonline");
        assertEquals("fatvs_play_online", lastShown().getFormId());
        assertEquals(ShowType.Modal, lastShown().getOpenStyle().getShowType());
        assertEquals("N1-在线播放", lastShown().getCaption());
        assertEquals("a/x.mp3", lastShown().getCustomParam("filePath"));
        assertEquals(101L, lastShown().getCustomParam("employeeId"));
        host.run("select 702");
        // 702 and 705 get the "generate first" tip, while 707 below gets the "choose usable data"
        // tip, so the plug-in tells these cases apart before refusing.
        assertTrue(host.run("op playonline").contains("tip: 请生成音视频。"));
        host.run("select 705");
        assertTrue(host.run("op playonline").contains("tip: 请生成音视频。"));
        host.run("select 707");
        assertTrue(host.run("op playonline").contains("tip: 请选择可用数据进行在线播放。"));
        // Only the player from 701 was shown, so none of the three refusals opened a form.
        assertEquals(1, host.getShown().size());
    }

    @Test
    void generateSendsEachEligibleRecord() {
        openList();
        host.run("select 701 702 703 704 706");
        assertTrue(host.run("op generate").contains("success: 音视频生成中"));
        // After one generate call, only 702 and 703 move to "2", and 701 ("1"), 704 ("0") and 706
        // ("-1") keep their values. The status check therefore skips ineligible rows in the same
        // selection instead of failing the whole call.
        assertEquals(List.of("1", "2", "2", "0", "-1"), List.of(status(701), status(702), status(703), status(704), status(706)));
        assertTrue(BusinessDataServiceHelper.loadSingle(702L, "fatvs_audio_video_managem").getString("taskid").startsWith("audio-"));
        // The task id's prefix shows which kind of task each record started: audio for 702 and
        // video for 703.
        assertTrue(BusinessDataServiceHelper.loadSingle(703L, "fatvs_audio_video_managem").getString("taskid").startsWith("video-"));
        host.run("select 702 704");
        // 702 is now "2" and 704 was already skipped, so a selection with nothing eligible gives
        // the tip.
        assertTrue(host.run("op generate").contains("tip: 请选择可用的未生成的数据生成音视频。"));
    }

    @Test
    void downloadGivesOneDownloadPerGeneratedFile() {
        openList();
        host.run("select 701 702 705 707");
        String screen = host.run("op download");
        // Splitting on the download line and subtracting one counts its occurrences: two matches
        // give three parts, 3 - 1 = 2. The "?" is escaped because split takes a regex. Of 701,
        // 702, 705 and 707, two are expected to download a/x.mp3.
        assertEquals(2, screen.split("download: http://localhost:8080/ierp/attachment/download\\?path=a%2Fx.mp3").length - 1);
    }

    @Test
    void employeeNameOpensTheDetailOnlyWithThePermission() {
        FormView list = openList();
        // The link's argument is the row index, so row 2 opens the detail of employee 乙.
        host.run("link employee_name 2");
        assertEquals("fatvs_employeedetail", host.top().getFormId());
        assertEquals("乙", text(host.top(), "employeename"));
        host.run("close");
        // Deleting the grants on fatvs_employeelist removes the right to view the home page, which
        // this link checks before opening the detail.
        sql("DELETE FROM \"perm_grant\" WHERE \"form\" = ?", "fatvs_employeelist");
        assertTrue(host.run("link employee_name 0").contains("tip: 无“快速入职”的“查看主页”的权限，请联系管理员。"));
        assertEquals(list, host.top());
        // The count of one is the detail opened earlier, so the refused link opened nothing and
        // the list stays on top.
        assertEquals(1, host.getShown().size());
    }
}
