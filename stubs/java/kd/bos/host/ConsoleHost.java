/*
 * Stand-in for the form platform's host program: a console that opens forms on an embedded
 * database built from the schema and a data file, reads typed user actions and prints what the
 * user would see after each. It starts the media service replacement and points the setting at it.
 *
 *   ConsoleHost <data file> <form id> [new | list | <id>]
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import mediaservice.MediaService;

public class ConsoleHost {
    private static final String HELP = String.join("\n",
        "open <form> [new|list|<id>]   set <field> <value|null>   range <start> <end> | range clear",
        "tab <key>   item <toolbar item>   link <field> <row>   select <id>...   op <operation>",
        "lookup <field>   event <json from the embedded page>   close   show   help   quit",
        "dates: yyyy-MM-dd or today-N, a time after @ (today-1@23:59); a card's name is the link name2 of its row");
    private final Deque<FormView> views = new ArrayDeque<>();
    private final List<FormShowParameter> shown = new ArrayList<>();

    public ConsoleHost(String dataFile) throws IOException {
        new DataStore(new Metadata());
        if (dataFile != null) {
            DataStore.get().loadFile(dataFile);
        }
    }

    /** Opens a form by id: new, as the list of its entity, or a stored bill by its id. */
    public FormView open(String formId, String mode) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (mode != null && !"new".equals(mode) && !"list".equals(mode)) {
            p.setPkId(Long.parseLong(mode));
        }
        return open(p, "list".equals(mode));
    }

    public FormView open(FormShowParameter p, boolean list) {
        if (Metadata.get().form(p.getFormId()) == null) {
            throw new IllegalArgumentException("no metadata for form " + p.getFormId());
        }
        try {
            FormView view = new FormView(this, p, list);
            views.push(view);
            view.start();
            return view;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A form id without metadata is only recorded in shown and never opened, while the platform's
     * showForm opens the form.
     */
    void show(FormShowParameter p) {
        shown.add(p);
        if (Metadata.get().form(p.getFormId()) != null) {
            open(p, false);
        }
    }

    /** Every form that a view asked to show, in order. */
    public List<FormShowParameter> getShown() {
        return shown;
    }

    public FormView top() {
        return views.peek();
    }

    /** Runs one typed action on the form on top and returns what the user sees then. */
    public String run(String line) {
        String[] w = line.trim().split("\\s+", 3);
        FormView view = top();
        if (w[0].isEmpty() || "help".equals(w[0])) {
            return HELP;
        }
        if (!"open".equals(w[0]) && view == null) {
            return "no form is open";
        }
        switch (w[0]) {
            case "open":
                open(w[1], w.length > 2 ? w[2] : "new");
                break;
            case "set":
                FieldProp prop = view.getModel().getProperty(w[1]);
                Object value = DataStore.parse(prop == null ? "text" : prop.isBasedata() ? "long" : prop.getKind(),
                    w.length > 2 ? w[2] : null);
                if (!view.isEnabled(w[1])) {
                    view.getEvents().add("refused: " + w[1] + " is locked");
                } else if (value != null && prop != null && prop.isBasedata() && !listed(view.lookup(w[1]), value)) {
                    view.getEvents().add("refused: the lookup of " + w[1] + " does not list " + value);
                } else {
                    view.getModel().setValue(w[1], value);
                }
                break;
            case "range":
                boolean clear = "clear".equals(w[1]);
                view.getModel().setValue("startdate", clear ? null : DataStore.parse("date", w[1]));
                view.getModel().setValue("enddate", clear ? null : DataStore.parse("date", w[2]));
                break;
            case "tab":
                view.clickTab(w[1]);
                break;
            case "item":
                view.clickItem(w[1]);
                break;
            case "link":
                view.clickLink(w[1], Integer.parseInt(w[2]));
                break;
            case "select":
                view.select(Arrays.stream(line.trim().split("\\s+")).skip(1).map(Long::valueOf).toArray(Long[]::new));
                break;
            case "op":
                if (view.isHiddenOperation(w[1])) {
                    view.getEvents().add("refused: every toolbar item of " + w[1] + " is hidden");
                } else {
                    view.invokeOperation(w[1]);
                }
                break;
            case "lookup":
                List<DynamicObject> found = view.lookup(w[1]);
                if (found != null) {
                    view.getEvents().add("lookup " + w[1] + ": " + found.stream().map(DynamicObject::toString).collect(Collectors.joining("; ")));
                }
                break;
            case "event":
                view.sendCustomEvent("iframeap", line.trim().substring(5).trim());
                break;
            case "close":
                views.pop();
                return top() == null ? "no form is open" : top().render();
            case "show":
                break;
            default:
                return "unknown action; " + HELP;
        }
        String lower = "";
        if (top() != view && view != null && !view.getEvents().isEmpty()) {
            lower = String.join("\n", view.getEvents()) + "\n";
            view.getEvents().clear();
        }
        return lower + top().render();
    }

    private static boolean listed(List<DynamicObject> candidates, Object id) {
        return candidates != null && candidates.stream().anyMatch(o -> id.equals(o.getPkValue()));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: ConsoleHost <data file> <form id> [new|list|<id>]");
            return;
        }
        MediaService media = new MediaService(0);
        System.setProperty("fatvs.media.url", media.url());
        try {
            ConsoleHost host = new ConsoleHost(args[0]);
            host.open(args[1], args.length > 2 ? args[2] : "new");
            System.out.println(host.top().render());
            System.out.println(HELP);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = prompt(in); line != null && !"quit".equals(line.trim()); line = prompt(in)) {
                try {
                    System.out.println(host.run(line));
                } catch (RuntimeException e) {
                    System.out.println("error: " + e.getMessage());
                }
            }
        } finally {
            media.stop();
        }
    }

    private static String prompt(BufferedReader in) throws IOException {
        System.out.print("> ");
        System.out.flush();
        return in.readLine();
    }
}
