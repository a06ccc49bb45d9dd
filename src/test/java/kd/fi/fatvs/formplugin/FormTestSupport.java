/*
 * Base class for the form tests. It starts one media service for the whole run and points
 * fatvs.media.url at it. It builds a fresh ConsoleHost before each test, and gives helpers to read
 * shown controls, run SQL on the data store and get the last form shown.
 */
package kd.fi.fatvs.formplugin;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.form.FormShowParameter;
import kd.bos.host.ConsoleHost;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import mediaservice.MediaService;

/** Each test runs on a console host with a fresh database loaded from testdata.json. */
public abstract class FormTestSupport {
    private static MediaService media;
    protected ConsoleHost host;

    @BeforeAll
    static void startMediaService() throws IOException {
        // @BeforeAll runs once per test class, but the field is static, so the first class starts
        // the service and later classes reuse it.
        if (media == null) {
            media = new MediaService(0);
            System.setProperty("fatvs.media.url", media.url());
        }
    }

    @BeforeEach
    void startHost() throws IOException {
        // A new host per test means changes made through sql() are not seen by other tests.
        host = new ConsoleHost("src/test/resources/testdata.json");
    }

    protected static Object shown(FormView view, String key, String what) {
        return view.getControl(key).getShown().get(what);
    }

    protected static String text(FormView view, String key) {
        return (String) shown(view, key, "text");
    }

    /** Whether the run of three days ago falls in this month. */
    protected static boolean weekRunInMonth() {
        // Compares only the month: on the 2nd of a month, three days ago is in the previous month,
        // so this gives false.
        return LocalDate.now().minusDays(3).getMonth() == LocalDate.now().getMonth();
    }

    protected static void sql(String sql, Object... params) {
        DataStore.get().update(sql, Arrays.asList(params));
    }

    protected FormShowParameter lastShown() {
        List<FormShowParameter> shown = host.getShown();
        // Null when no form has been shown yet.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }
}
