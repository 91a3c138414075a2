/*
 * Stand-in for the HR web service that the app talks to (POST /EssService.asmx/<method> with a form
 * body, or GET /EssService.asmx/<method>?<query>, answered with JSON). The real service can't be had
 * here; this one keeps its state in memory, seeded from stubs/hr-data.txt, and computes each answer
 * from the parameters and that state.
 * It uses the JDK alone. Start it with: java stubs/HrServer.java [port] [data file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HrServer {
    private static final String PREFIX = "/EssService.asmx/";
    private static final String WRONG_LOGIN = "Wrong employee number or ID-card number";
    private static final String PENDING = "Awaiting the manager";

    static class Employee {
        String number, icnum, name, manager;
        BigDecimal balance;
        final Map<String, List<Map<String, Object>>> bonus = new LinkedHashMap<>();
    }

    static class Request {
        String id, pernr, manager, type, begda, endda, start, end, note;
        String action = "", actionText = PENDING, managerNote = "";
        boolean readByEmployee, readByManager;
    }

    static class Ticket {
        String id, requester, branch, type, requestId, status, subject, body, date, time, reply1, reply2;
    }

    private final Map<String, Employee> employees = new LinkedHashMap<>();
    private final Map<String, String[]> vacationTypes = new LinkedHashMap<>();
    private final List<String> branches = new ArrayList<>();
    private final Map<String, String> departments = new LinkedHashMap<>();
    private final Map<String, String[]> ticketRequests = new LinkedHashMap<>();
    private final List<String> requestTypes = new ArrayList<>();
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private int lastRequestId, lastTicketId;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/hr-data.txt");
        HrServer hr = start(port, data);
        System.out.println("HR stand-in on http://127.0.0.1:" + hr.port() + PREFIX);
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one), seeded from the data file. */
    public static HrServer start(int port, Path data) throws IOException {
        HrServer hr = new HrServer();
        hr.load(data);
        hr.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        hr.server.createContext("/", hr::handle);
        hr.server.start();
        return hr;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void load(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "employee":
                    Employee e = new Employee();
                    e.number = f[1];
                    e.icnum = f[2];
                    e.name = f[3];
                    e.manager = f[4];
                    e.balance = new BigDecimal(f[5]);
                    employees.put(e.number, e);
                    break;
                case "vactype":
                    vacationTypes.put(f[1], new String[]{f[2], f[3]});
                    break;
                case "bonus":
                    employees.get(f[1]).bonus.computeIfAbsent(f[2], k -> new ArrayList<>())
                            .add(row("TEXT", f[3], "VALUE", f[4], "HINT", f[5]));
                    break;
                case "branch":
                    branches.add(f[1]);
                    break;
                case "department":
                    departments.put(f[1], f[2]);
                    break;
                case "request":
                    ticketRequests.put(f[1], new String[]{f[2], f[3]});
                    break;
                case "reqtype":
                    requestTypes.add(f[1]);
                    break;
                case "ticket":
                    Ticket t = new Ticket();
                    t.id = f[1];
                    t.requester = f[2];
                    t.branch = f[3];
                    t.type = f[4];
                    t.requestId = f[5];
                    t.status = f[6];
                    t.subject = f[7];
                    t.body = f[8];
                    t.date = f[9];
                    t.time = f[10];
                    t.reply1 = f[11];
                    t.reply2 = f[12];
                    tickets.put(t.id, t);
                    lastTicketId = Math.max(lastTicketId, Integer.parseInt(t.id));
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query("POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery());
        Map<String, Object> answer = path.startsWith(PREFIX) ? answer(path.substring(PREFIX.length()), q) : null;
        byte[] body = (answer == null ? "{\"MSG\":\"Unknown method\"}" : json(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String method, Map<String, String> q) {
        switch (method) {
            case "ZHR_ESS_VAC_TYPES": return vacationTypes();
            case "ZHR_ESS_SIMULATE_LEAVE": return simulateLeave(q);
            case "ZHR_ESS_CREATE_REQUEST": return createRequest(q);
            case "ZHR_ESS_MYREQUESTS": return myRequests(q);
            case "ZHR_ESS_REQUEST_DETAILS": return requestDetails(q, false);
            case "ZHR_ESS_REQ_DETAILS_MANAGER": return requestDetails(q, true);
            case "ZHR_ESS_CANCEL_MYREQUESTS": return cancelRequest(q);
            case "ZHR_ESS_APPROVE_REQUEST": return approveRequest(q);
            case "ZHR_ESS_SEND_NOTIF_MOB": return notifications(q);
            case "ZHR_ESS_SET_NOTIF_READ": return setNotificationRead(q);
            case "ZFM_HR_TICKET_MASTER_DATA": return ticketMasterData();
            case "ZFM_HR_GETALL_TICKET": return allTickets(q);
            case "ZFM_HR_CREATE_TICKET": return createTicket(q);
            case "ZFM_HR_MODIFY_TICKET": return modifyTicket(q);
            case "ZHR_DISPLAY_3LAWA": return bonus(q);
            default: return null;
        }
    }

    // ---- vacations ----

    private Map<String, Object> vacationTypes() {
        List<Object> list = new ArrayList<>();
        vacationTypes.forEach((id, t) -> list.add(row("ABSTYPE", id, "TEXT", t[0], "FULLDAY", t[1])));
        return row("LIST", list);
    }

    /** Why the leave can't be requested, or null when it can. */
    private String leaveRefusal(Map<String, String> q) {
        if (signedIn(q, "PERNR", "ICNUM") == null) {
            return WRONG_LOGIN;
        }
        if (!vacationTypes.containsKey(q.get("ABSENCETYPE"))) {
            return "Unknown vacation type";
        }
        LocalDate begin = date(q.get("BEGDA")), end = date(q.get("ENDDA"));
        if (begin == null || end == null) {
            return "Choose real start and end dates";
        }
        return begin.isAfter(end) ? "The start date is after the end date" : null;
    }

    private Map<String, Object> simulateLeave(Map<String, String> q) {
        String refusal = leaveRefusal(q);
        return row("OK", refusal == null ? "X" : "", "MSG", refusal == null ? "" : refusal);
    }

    private Map<String, Object> createRequest(Map<String, String> q) {
        String refusal = leaveRefusal(q);
        if (refusal != null) {
            return row("XFLAG", "", "MSG", refusal);
        }
        for (Request r : requests.values()) {
            if (r.pernr.equals(q.get("PERNR")) && r.type.equals(q.get("ABSENCETYPE")) && r.begda.equals(q.get("BEGDA"))
                    && r.endda.equals(q.get("ENDDA")) && r.start.equals(q.get("START")) && r.end.equals(q.get("END"))) {
                return row("XFLAG", "E", "MSG", "The request " + r.id + " is already there", "ZID", r.id);
            }
        }
        String manager = q.getOrDefault("M_PERNR", "");
        manager = employees.containsKey(manager) ? manager : employees.get(q.get("PERNR")).manager;
        if (manager.isEmpty()) {
            return row("XFLAG", "", "MSG", "No manager to approve the request");
        }
        Request r = new Request();
        r.id = String.format("%010d", ++lastRequestId);
        r.pernr = q.get("PERNR");
        r.manager = manager;
        r.type = q.get("ABSENCETYPE");
        r.begda = q.get("BEGDA");
        r.endda = q.get("ENDDA");
        r.start = q.getOrDefault("START", "");
        r.end = q.getOrDefault("END", "");
        r.note = q.getOrDefault("NOTE", "");
        requests.put(r.id, r);
        return row("XFLAG", "X", "MSG", "", "ZID", r.id);
    }

    private Map<String, Object> myRequests(Map<String, String> q) {
        Employee e = signedIn(q, "PERNR", "ICNUM");
        List<Object> list = new ArrayList<>();
        if (e != null) {
            for (Request r : requests.values()) {
                if (r.pernr.equals(e.number)) {
                    list.add(row("ZID", r.id, "ABS_TYPE", r.type, "ABS_TYPE_S", typeText(r), "BEGDA", shownDate(r.begda),
                            "ENDDA", shownDate(r.endda), "M_ACTION_S", r.actionText));
                }
            }
        }
        return row("LIST", list, "MSG", e == null ? WRONG_LOGIN : "");
    }

    private Map<String, Object> requestDetails(Map<String, String> q, boolean asManager) {
        Employee e = signedIn(q, "PERNR", "ICNUM");
        Request r = requests.get(q.get("ZID"));
        List<Object> list = new ArrayList<>();
        String msg = e == null ? WRONG_LOGIN : "";
        if (e != null && (r == null || !e.number.equals(asManager ? r.manager : r.pernr))) {
            msg = "No such request of yours";
        } else if (e != null) {
            Employee owner = employees.get(r.pernr);
            Map<String, Object> details = row("ZID", r.id, "ABS_TYPE_S", typeText(r), "E_NAME", owner.name,
                    "BEGDA", shownDate(r.begda), "ENDDA", shownDate(r.endda), "BEGUZ", shownTime(r.start),
                    "ENDUZ", shownTime(r.end), "E_NOTE", r.note, "M_ACTION_S", r.actionText);
            if (asManager) {
                details.put("VAC_BAL", balance(owner.balance));
            }
            list.add(details);
        }
        return row("LIST", list, "MSG", msg);
    }

    private Map<String, Object> cancelRequest(Map<String, String> q) {
        Employee e = signedIn(q, "PERNR", "ICNUM");
        Request r = requests.get(q.get("ZID"));
        String refusal = e == null ? WRONG_LOGIN
                : r == null || !r.pernr.equals(e.number) ? "No such request of yours"
                : !r.action.isEmpty() ? "The manager has already decided on this request" : null;
        if (refusal != null) {
            return row("DONE", "", "MSG", refusal);
        }
        requests.remove(r.id);
        return row("DONE", "X", "MSG", "");
    }

    private Map<String, Object> approveRequest(Map<String, String> q) {
        Employee e = signedIn(q, "PERNR", "ICNUM");
        Request r = requests.get(q.get("ZID"));
        String action = q.getOrDefault("M_ACTION", "");
        String refusal = e == null ? WRONG_LOGIN
                : r == null || !r.manager.equals(e.number) ? "You are not the manager of this request"
                : !r.action.isEmpty() ? "This request was already decided"
                : !action.equals("01") && !action.equals("02") ? "Choose to agree or to decline" : null;
        if (refusal != null) {
            return row("DONE", "", "MSG", refusal);
        }
        r.action = action;
        r.actionText = action.equals("01") ? "Approved" : "Declined";
        r.managerNote = q.getOrDefault("M_NOTE", "");
        return row("DONE", "X", "MSG", "");
    }

    private Map<String, Object> notifications(Map<String, String> q) {
        Employee e = signedIn(q, "PERNR", "ICNUM");
        List<Object> forEmployee = new ArrayList<>(), forManager = new ArrayList<>();
        if (e != null) {
            for (Request r : requests.values()) {
                if (r.pernr.equals(e.number) && !r.action.isEmpty() && !r.readByEmployee) {
                    forEmployee.add(row("ZID", r.id, "ABS_TYPE_S", typeText(r), "M_ACTION_S", r.actionText,
                            "BEGDA", shownDate(r.begda)));
                }
                if (r.manager.equals(e.number) && r.action.isEmpty() && !r.readByManager) {
                    forManager.add(row("ZID", r.id, "ABS_TYPE_S", typeText(r), "ENAME", employees.get(r.pernr).name));
                }
            }
        }
        return row("LIST_E", forEmployee, "LIST_M", forManager, "MSG", e == null ? WRONG_LOGIN : "");
    }

    private Map<String, Object> setNotificationRead(Map<String, String> q) {
        Request r = requests.get(q.get("ZID"));
        String who = q.getOrDefault("WHO", "");
        if (r == null || !(who.equals("E") || who.equals("M"))) {
            return row("DONE", "", "MSG", "No such request or reader");
        }
        if (who.equals("E")) {
            r.readByEmployee = true;
        } else {
            r.readByManager = true;
        }
        return row("DONE", "X", "MSG", "");
    }

    // ---- tickets ----

    private Map<String, Object> ticketMasterData() {
        List<Object> branchRows = new ArrayList<>(), departmentRows = new ArrayList<>();
        List<Object> requestRows = new ArrayList<>(), typeRows = new ArrayList<>();
        branches.forEach(b -> branchRows.add(row("BRANCH", b)));
        departments.forEach((id, text) -> departmentRows.add(row("DEPART_ID", id, "DEPART_TXT", text)));
        ticketRequests.forEach((id, r) -> requestRows.add(row("DP_REQID", id, "DP_REQTXT", r[0], "DEPART_ID", r[1])));
        requestTypes.forEach(t -> typeRows.add(row("REQ_TYPE", t)));
        return row("GT_BRANCH", branchRows, "GT_DEPART", departmentRows, "GT_REQ", requestRows, "GT_REQ_TYPE", typeRows);
    }

    private Map<String, Object> allTickets(Map<String, String> q) {
        Employee e = signedIn(q, "PERNR", "PASS");
        List<Object> list = new ArrayList<>();
        if (e != null) {
            for (Ticket t : tickets.values()) {
                if (t.requester.equals(e.number)) {
                    String[] request = ticketRequests.get(t.requestId);
                    list.add(row("TICKET_ID", t.id, "REQUESTER", t.requester, "DEPART_ID", request[1],
                            "DEPART_TXT", departments.get(request[1]), "BRANCH", t.branch, "TICKET_TYPE", t.type,
                            "DP_REQID", t.requestId, "DP_REQTXT", request[0], "STATUS", t.status, "SUBJECT", t.subject,
                            "BODY", t.body, "ZDATE", t.date, "ZTIME", t.time, "REPLAY1", t.reply1, "REPLAY2", t.reply2));
                }
            }
        }
        String msg = e == null ? WRONG_LOGIN : list.isEmpty() ? "You have no tickets" : "";
        return row("IT_TICKET", list, "MSG", msg);
    }

    /** Why these ticket fields can't be saved, or null when they can. */
    private String ticketRefusal(Map<String, String> q) {
        String[] request = ticketRequests.get(q.get("REQ_ID"));
        if (!branches.contains(q.get("BRANCH"))) {
            return "Choose a branch";
        }
        if (!q.getOrDefault("TICKET_TYPE", "").matches("0[1-" + requestTypes.size() + "]")) {
            return "Choose a ticket type";
        }
        if (request == null || !request[1].equals(q.get("DEPART_ID"))) {
            return "Choose a request of the department";
        }
        return q.getOrDefault("BODY", "").trim().isEmpty() ? "Write the ticket's details" : null;
    }

    private void fill(Ticket t, Map<String, String> q) {
        t.branch = q.get("BRANCH");
        t.type = q.get("TICKET_TYPE");
        t.requestId = q.get("REQ_ID");
        t.subject = q.getOrDefault("SUBJECT", "");
        t.body = q.get("BODY");
    }

    private Map<String, Object> createTicket(Map<String, String> q) {
        Employee e = signedIn(q, "REQUESTER", "PASS");
        String refusal = e == null ? WRONG_LOGIN : ticketRefusal(q);
        if (refusal != null) {
            return row("DONE", "", "MSG", refusal);
        }
        Ticket t = new Ticket();
        t.id = String.format("%010d", ++lastTicketId);
        t.requester = e.number;
        t.status = "O";
        LocalDateTime now = LocalDateTime.now();
        t.date = now.format(DateTimeFormatter.ISO_LOCAL_DATE);
        t.time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        t.reply1 = "";
        t.reply2 = "";
        fill(t, q);
        tickets.put(t.id, t);
        return row("DONE", "X", "MSG", "", "TICKET_ID", t.id);
    }

    private Map<String, Object> modifyTicket(Map<String, String> q) {
        Employee e = signedIn(q, "PERNR", "PASS");
        Ticket t = tickets.get(q.get("TICKET_ID"));
        String refusal = e == null ? WRONG_LOGIN
                : t == null || !t.requester.equals(e.number) ? "No such ticket of yours"
                : !t.status.equals("O") ? "Only an open ticket can be changed"
                : ticketRefusal(q);
        if (refusal != null) {
            return row("DONE", "", "MSG", refusal);
        }
        fill(t, q);
        return row("DONE", "X", "MSG", "");
    }

    // ---- bonus ----

    private Map<String, Object> bonus(Map<String, String> q) {
        Employee e = signedIn(q, "SAPNUMBER", "ICNUM");
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String list : new String[]{"OUT_2017", "OUT_2018", "OUT_FINAL"}) {
            answer.put(list, e == null ? new ArrayList<>() : e.bonus.getOrDefault(list, new ArrayList<>()));
        }
        answer.put("MSG", e == null ? WRONG_LOGIN : "");
        return answer;
    }

    // ---- helpers ----

    private Employee signedIn(Map<String, String> q, String numberKey, String passwordKey) {
        Employee e = employees.get(q.get(numberKey));
        return e != null && e.icnum.equals(q.get(passwordKey)) ? e : null;
    }

    private String typeText(Request r) {
        return vacationTypes.get(r.type)[0];
    }

    private static LocalDate date(String yyyymmdd) {
        try {
            return yyyymmdd == null ? null : LocalDate.parse(yyyymmdd, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String shownDate(String yyyymmdd) {
        return date(yyyymmdd).format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /** HHmmss as HH:mm:ss; anything else as it came. */
    private static String shownTime(String time) {
        return time.matches("\\d{6}") ? time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4) : time;
    }

    /** The balance as text, with a trailing minus when negative. */
    private static String balance(BigDecimal value) {
        String text = value.abs().stripTrailingZeros().toPlainString();
        return value.signum() < 0 ? text + "-" : text;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
        return out.toString();
    }
}
