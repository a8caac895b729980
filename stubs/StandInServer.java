/*
 * Stand-in server for local runs and tests. It is not the product's server.
 *
 * It answers HTTPS for the two fixed hosts the app talks to: app.service.example (ServerClient) and
 * updates.example (PublicApkUpdates). The app reaches it through JVM settings only: a hosts file
 * (-Djdk.net.hosts.file) mapping both names to 127.0.0.1 and a trust store (-Djavax.net.ssl.trustStore)
 * holding the certificate made for both names; stubs/run-server.sh makes all three and starts it.
 *
 * It keeps what it is sent, in memory: accounts (read at start from a data file and --account
 * email:password arguments), sessions and CSRF tokens, password-reset requests, browser sign-ins
 * (fetching the handed-out URL completes the attempt), the active company, personal documents and
 * measurements with revisions (409 on a stale base), projects with permissions and their attachments.
 * The access lease always refuses (allowed false) and no release is published (404).
 *
 * Run: java stubs/StandInServer.java --keystore KS --storepass PASS [--port 443] [--data FILE] [--account EMAIL:PASSWORD]
 *      [--exit-with-parent]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final String APP_HOST = "app.service.example";
    static final Pattern UUID_RE = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    static final int MAX_BODY = 60 * 1024 * 1024;
    static final SecureRandom RANDOM = new SecureRandom();

    static class Account {
        String id, email, password, login = "", phone = "", activeCompany;
        Set<String> providers = new LinkedHashSet<>();
    }
    static class Company { String id, name; Set<String> members = new LinkedHashSet<>(); }
    static class Project { String id, companyId, name; Map<String, Set<String>> grants = new HashMap<>(); List<Attachment> attachments = new ArrayList<>(); }
    static class Attachment { String id, kind, name, by, fileName, archiveName; long created; byte[] file, archive; }
    static class Attempt { String id, provider, pollToken, linkUser, user, status = "pending"; long expiresAt; }
    static class Revision { int number; String title; long created; byte[] file, archive; String kind, fingerprint; long sourceUpdated; }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Company> companies = new LinkedHashMap<>();
    final Map<String, Project> projects = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();          // session -> account id
    final Map<String, String> csrfTokens = new HashMap<>();        // token -> session ("" = anonymous)
    final Map<String, Attempt> attempts = new HashMap<>();
    final List<Map<String, Object>> resets = new ArrayList<>();
    // scope ("owner|company" for documents, "owner" for measurements) -> id -> revisions, oldest first
    final Map<String, Map<String, List<Revision>>> documents = new HashMap<>();
    final Map<String, Map<String, List<Revision>>> measurements = new HashMap<>();

    public static void main(String[] args) throws Exception {
        StandInServer state = new StandInServer();
        int port = 443;
        String keystore = null, storepass = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--keystore" -> keystore = args[++i];
                case "--storepass" -> storepass = args[++i];
                case "--data" -> state.load(Files.readAllLines(Path.of(args[++i])));
                case "--account" -> state.load(List.of("account " + args[++i].replaceFirst(":", " ")));
                // Tests start it as a child process: it must not outlive them, even when they are killed.
                case "--exit-with-parent" -> ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        if (keystore == null || storepass == null) throw new IllegalArgumentException("--keystore and --storepass are required");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { store.load(in, storepass.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, storepass.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", state::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StandInServer on port " + port + ", accounts: " + state.accounts.size());
    }

    /** Data file lines: account EMAIL PASSWORD [login=L] [phone=P] [id=UUID] [providers=yandex,vk];
     *  company UUID NAME; member EMAIL COMPANY; project UUID COMPANY NAME; grant EMAIL PROJECT PERM[,PERM]. */
    void load(List<String> lines) {
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+", 4);
            switch (p[0]) {
                case "account" -> {
                    Account a = new Account();
                    a.email = p[1].toLowerCase();
                    a.password = p[2];
                    a.id = UUID.nameUUIDFromBytes(("account:" + a.email).getBytes(StandardCharsets.UTF_8)).toString();
                    for (String option : line.split("\\s+")) {
                        if (option.startsWith("login=")) a.login = option.substring(6).toLowerCase();
                        if (option.startsWith("phone=")) a.phone = option.substring(6).replaceAll("\\D", "");
                        if (option.startsWith("id=")) a.id = UUID.fromString(option.substring(3)).toString();
                        if (option.startsWith("providers=")) a.providers.addAll(List.of(option.substring(10).split(",")));
                    }
                    accounts.put(a.id, a);
                }
                case "company" -> { Company c = new Company(); c.id = uuid(p[1]); c.name = line.split("\\s+", 3)[2]; companies.put(c.id, c); }
                case "member" -> companies.get(uuid(p[2])).members.add(byEmail(p[1]).id);
                case "project" -> {
                    Project pr = new Project(); pr.id = uuid(p[1]); pr.companyId = uuid(p[2]); pr.name = p[3];
                    projects.put(pr.id, pr);
                }
                case "grant" -> projects.get(uuid(p[2])).grants.computeIfAbsent(byEmail(p[1]).id, k -> new LinkedHashSet<>()).addAll(List.of(p[3].split(",")));
                default -> throw new IllegalArgumentException("Unknown data line: " + line);
            }
        }
    }

    static String uuid(String text) { return UUID.fromString(text).toString(); }
    Account byEmail(String email) {
        return accounts.values().stream().filter(a -> a.email.equals(email.toLowerCase())).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No account " + email));
    }

    /** An HTTP answer: status, content type, body and extra headers. */
    record Reply(int status, String type, byte[] body, Map<String, List<String>> headers) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
        }
        static Reply error(int status, String code, String message) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", code);
            if (message != null) body.put("message", message);
            return json(status, body);
        }
        static Reply file(String type, String name, byte[] body) {
            Reply reply = new Reply(200, type, body, new LinkedHashMap<>());
            reply.headers.put("Content-Disposition", List.of("attachment; filename=\"" + name.replaceAll("[\"\\r\\n]", "_") + "\""));
            return reply;
        }
        Reply cookie(String name, String value) {
            headers.computeIfAbsent("Set-Cookie", k -> new ArrayList<>()).add(name + "=" + value + "; Path=/; Secure; HttpOnly; SameSite=Lax");
            return this;
        }
    }

    /** One request as the handlers see it. */
    static class Call {
        String method, path, host, session, user;
        Map<String, String> query = new HashMap<>(), cookies = new HashMap<>();
        byte[] body;
        HttpExchange exchange;
        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call();
            call.exchange = exchange;
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getRawPath();
            call.host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                call.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookieHeader != null) for (String pair : cookieHeader.split(";")) {
                String[] kv = pair.strip().split("=", 2);
                if (kv.length == 2) call.cookies.put(kv[0], kv[1]);
            }
            byte[] body = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
            if (body.length > MAX_BODY) reply = Reply.error(413, "too_large", "Слишком большой запрос");
            else {
                call.body = body;
                synchronized (this) {
                    call.session = call.cookies.get("renlenia_session");
                    call.user = call.session == null ? null : sessions.get(call.session);
                    if (call.user == null) call.session = null;
                    reply = APP_HOST.equals(call.host) ? route(call) : null;
                }
                if (reply == null) reply = Reply.error(404, "not_found", null);
            }
        } catch (BadRequest bad) {
            reply = Reply.error(400, "invalid", bad.getMessage());
        } catch (RuntimeException error) {
            error.printStackTrace();
            reply = Reply.error(500, "server_error", "Ошибка стенда: " + error);
        }
        exchange.getResponseHeaders().putAll(reply.headers());
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0) exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    static class BadRequest extends RuntimeException { BadRequest(String message) { super(message); } }

    Reply route(Call c) {
        String p = c.path;
        boolean post = c.method.equals("POST");
        if (post) {
            Reply refused = checkCsrf(c);
            if (refused != null) return refused;
        }
        Matcher m;
        if (p.equals("/api/v1/csrf/")) return csrf(c);
        if (p.equals("/api/v1/auth/login/") && post) return login(c);
        if (p.equals("/api/v1/auth/password-reset/") && post) return passwordReset(c);
        if (p.equals("/api/v1/auth/options/")) return Reply.json(200, Map.of("providers", List.of("yandex", "vk"), "password", true));
        if (p.equals("/api/v1/auth/browser/start/") && post) return browserStart(c);
        if (p.equals("/api/v1/auth/browser/poll/") && post) return browserPoll(c);
        if ((m = match("/stand-in/browser/(UUID)/", p)) != null) return browserComplete(c, m.group(1));
        if (p.equals("/stand-in/password-resets/")) return Reply.json(200, Map.of("items", resets));
        if (p.equals("/api/v1/app/latest/")) return null;
        if (p.startsWith("/api/") && c.user == null) return Reply.error(401, "not_authenticated", "Войдите в аккаунт");
        Account me = accounts.get(c.user);
        if (p.equals("/api/v1/me/")) return Reply.json(200, meJson(me));
        if (p.equals("/api/v1/auth/logout/") && post) {
            sessions.remove(c.session);
            csrfTokens.values().removeIf(c.session::equals);
            return Reply.json(200, Map.of("status", "ok")).cookie("renlenia_session", "\"\"; Max-Age=0");
        }
        if (p.equals("/api/v1/app/access/")) return access(me);
        if (p.equals("/api/v1/app/company/")) return post ? selectCompany(c, me) : companyList(me);
        if (match("/api/v1/app/companies/(UUID)/trial/", p) != null && post)
            return Reply.error(403, "trial_unavailable", "Пробный период на стенде не выдаётся");
        if (p.startsWith("/api/v1/personal/")) {
            String owner = c.header("X-Renlenia-Sync-Owner");
            if (owner != null && !owner.equals(me.id)) return Reply.error(409, "account_changed", "Аккаунт изменился. Войдите снова.");
            if (p.startsWith("/api/v1/personal/documents/")) {
                String company = c.header("X-Renlenia-Company");
                String active = me.activeCompany == null ? "personal" : me.activeCompany;
                if (company != null && !company.equals(active)) return Reply.error(409, "company_changed", "Активная компания изменилась");
                return documents(c, p, me.id + "|" + active);
            }
            if (p.startsWith("/api/v1/personal/measurements/")) return measurements(c, p, me.id);
        }
        if (p.equals("/api/v1/workspaces/")) {
            List<Object> items = new ArrayList<>();
            for (Company company : companies.values()) if (company.members.contains(me.id)) items.add(Map.of("id", company.id, "name", company.name));
            return Reply.json(200, Map.of("items", items));
        }
        if ((m = match("/api/v1/workspaces/(UUID)/projects/", p)) != null) {
            Company company = companies.get(m.group(1));
            if (company == null) return Reply.error(404, "not_found", null);
            if (!company.members.contains(me.id)) return Reply.error(403, "forbidden", null);
            List<Object> items = new ArrayList<>();
            for (Project project : projects.values()) if (project.companyId.equals(company.id)) {
                Set<String> granted = project.grants.getOrDefault(me.id, Set.of());
                items.add(Map.of("id", project.id, "name", project.name, "canEditMeasurements", granted.contains("measurements.edit")));
            }
            return Reply.json(200, Map.of("items", items));
        }
        if ((m = match("/api/v1/projects/(UUID)/(.*)", p)) != null) return project(c, me, m.group(1), m.group(2), post);
        return null;
    }

    static Matcher match(String pattern, String path) {
        Matcher m = Pattern.compile(pattern.replace("(UUID)", "(" + UUID_RE.pattern() + ")")).matcher(path);
        return m.matches() ? m : null;
    }

    static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
    static String alnum(int length) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return out.toString();
    }

    // Django-style: the X-CSRFToken header must carry a token issued for this session (or, before
    // sign-in, for no session), equal to the csrftoken cookie when one is sent, with an own Referer.
    Reply checkCsrf(Call c) {
        String token = c.header("X-CSRFToken");
        String referer = c.header("Referer");
        String cookie = c.cookies.get("csrftoken");
        boolean ok = token != null && csrfTokens.containsKey(token)
            && csrfTokens.get(token).equals(c.session == null ? "" : c.session)
            && (cookie == null || cookie.equals(token))
            && referer != null && referer.startsWith("https://" + APP_HOST + "/");
        return ok ? null : Reply.error(403, "csrf_failed", "Проверка CSRF не пройдена. Обновите страницу и повторите.");
    }

    String issueCsrf(String session) {
        String token = alnum(48);
        csrfTokens.put(token, session == null ? "" : session);
        return token;
    }

    Reply csrf(Call c) {
        String token = issueCsrf(c.session);
        return Reply.json(200, Map.of("csrfToken", token)).cookie("csrftoken", token);
    }

    Reply signIn(Account account, Map<String, Object> body) {
        String session = alnum(40);
        sessions.put(session, account.id);
        String token = issueCsrf(session);
        body.put("csrfToken", token);
        return Reply.json(200, body).cookie("renlenia_session", session).cookie("csrftoken", token);
    }

    Reply login(Call c) {
        Map<String, Object> body = Json.object(c.body);
        String identifier = String.valueOf(body.get("email")).strip().toLowerCase();
        String digits = identifier.replaceAll("\\D", "");
        for (Account a : accounts.values()) {
            boolean named = identifier.equals(a.email) || (!a.login.isEmpty() && identifier.equals(a.login))
                || (!a.phone.isEmpty() && !identifier.contains("@") && digits.equals(a.phone));
            if (named && a.password.equals(body.get("password"))) {
                if (c.session != null) sessions.remove(c.session);
                return signIn(a, new LinkedHashMap<>(Map.of("status", "ok")));
            }
        }
        return Reply.error(401, "invalid_credentials", "Неверный логин или пароль");
    }

    Reply passwordReset(Call c) {
        String email = String.valueOf(Json.object(c.body).get("email")).strip().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error(400, "invalid_email", "Введите адрес электронной почты");
        long now = System.currentTimeMillis();
        long recent = resets.stream().filter(r -> r.get("email").equals(email) && now - (Long) r.get("requestedAt") < 300_000).count();
        if (recent >= 3) return Reply.error(429, "too_many", null);
        boolean known = accounts.values().stream().anyMatch(a -> a.email.equals(email));
        resets.add(new LinkedHashMap<>(Map.of("email", email, "requestedAt", now, "known", known)));
        return Reply.json(200, Map.of("status", "requested"));
    }

    Reply browserStart(Call c) {
        Map<String, Object> body = Json.object(c.body);
        Object provider = body.get("provider");
        if (!"yandex".equals(provider) && !"vk".equals(provider)) throw new BadRequest("Неизвестный способ входа");
        boolean link = Boolean.TRUE.equals(body.get("link"));
        if (link && c.user == null) return Reply.error(401, "not_authenticated", "Войдите в аккаунт");
        Attempt a = new Attempt();
        a.id = UUID.randomUUID().toString();
        a.provider = (String) provider;
        a.pollToken = random(32);
        a.expiresAt = System.currentTimeMillis() + 240_000;
        a.linkUser = link ? c.user : null;
        attempts.put(a.id, a);
        return Reply.json(200, Map.of("id", a.id, "poll_token", a.pollToken, "expiresAt", a.expiresAt,
            "provider", a.provider, "url", "https://" + APP_HOST + "/stand-in/browser/" + a.id + "/"));
    }

    // The provider's page: fetching it completes the attempt. With link the starter's account gets
    // the provider; otherwise the account holding it signs in (or ?account=EMAIL picks one).
    Reply browserComplete(Call c, String id) {
        Attempt a = attempts.get(id);
        if (a == null || !a.status.equals("pending") || a.expiresAt < System.currentTimeMillis()) return Reply.error(404, "not_found", "Попытка входа не найдена или истекла");
        Account account;
        if (a.linkUser != null) {
            account = accounts.get(a.linkUser);
            account.providers.add(a.provider);
        } else if (c.query.containsKey("account")) {
            account = byEmail(c.query.get("account"));
            account.providers.add(a.provider);
        } else {
            account = accounts.values().stream().filter(x -> x.providers.contains(a.provider)).findFirst().orElse(null);
        }
        if (account == null) {
            a.status = "failed";
            return Reply.error(404, "no_account", "Нет аккаунта, связанного с этим способом входа");
        }
        a.user = account.id;
        a.status = "done";
        String page = "<!doctype html><meta charset=\"utf-8\"><p>Вход выполнен. Вернитесь в приложение.</p>"
            + "<p><a href=\"renlenia://auth/return/" + a.id + "/\">Открыть приложение</a></p>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    Reply browserPoll(Call c) {
        Map<String, Object> body = Json.object(c.body);
        Attempt a = attempts.get(String.valueOf(body.get("id")));
        if (a == null || !a.pollToken.equals(body.get("poll_token"))) return Reply.error(404, "not_found", "Попытка входа не найдена");
        if (a.status.equals("pending") && a.expiresAt < System.currentTimeMillis()) a.status = "expired";
        if (!a.status.equals("done")) return Reply.json(200, Map.of("status", a.status));
        attempts.remove(a.id);
        if (c.session != null && a.linkUser == null) sessions.remove(c.session);
        return signIn(accounts.get(a.user), new LinkedHashMap<>(Map.of("status", "done")));
    }

    Map<String, Object> meJson(Account a) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", a.id);
        out.put("email", a.email);
        out.put("login", a.login);
        out.put("phone", a.phone);
        out.put("providers", new ArrayList<>(a.providers));
        out.put("activeCompanyId", a.activeCompany);
        return out;
    }

    Reply access(Account a) {
        long now = System.currentTimeMillis();
        Company company = a.activeCompany == null ? null : companies.get(a.activeCompany);
        Map<String, Object> lease = new LinkedHashMap<>();
        lease.put("revision", 1);
        lease.put("issued", now);
        lease.put("expires", now);
        lease.put("allowed", false);
        lease.put("mode", "denied");
        lease.put("title", "Доступ не предоставлен");
        lease.put("message", "Стенд не выдаёт доступ к приложению.");
        lease.put("starts", 0);
        lease.put("minimumVersion", 0);
        lease.put("authenticated", true);
        lease.put("disabledFeatures", List.of());
        lease.put("companyId", company == null ? null : company.id);
        lease.put("companyName", company == null ? "" : company.name);
        lease.put("readOnly", true);
        lease.put("ownerId", a.id);
        lease.put("ownerEmail", a.email);
        return Reply.json(200, lease);
    }

    Reply companyList(Account a) {
        List<Object> items = new ArrayList<>();
        for (Company c : companies.values()) if (c.members.contains(a.id)) {
            items.add(Map.of("id", c.id, "name", c.name, "bank_ready", true, "active", c.id.equals(a.activeCompany)));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("activeCompanyId", a.activeCompany);
        out.put("companies", items);
        return Reply.json(200, out);
    }

    Reply selectCompany(Call c, Account a) {
        Object id = Json.object(c.body).get("workspaceId");
        if (id == null || "personal".equals(id)) a.activeCompany = null;
        else {
            Company company = companies.get(String.valueOf(id));
            if (company == null) return Reply.error(404, "not_found", null);
            if (!company.members.contains(a.id)) return Reply.error(403, "forbidden", null);
            a.activeCompany = company.id;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("activeCompanyId", a.activeCompany);
        return Reply.json(200, out);
    }

    static int revisionOf(Map<String, String> fields) {
        try { return Integer.parseInt(fields.get("revision")); } catch (RuntimeException e) { throw new BadRequest("Нет номера ревизии"); }
    }

    static Revision pick(List<Revision> revisions, String requested) {
        if (revisions == null || revisions.isEmpty()) return null;
        if (requested == null) return revisions.get(revisions.size() - 1);
        for (Revision r : revisions) if (String.valueOf(r.number).equals(requested)) return r;
        return null;
    }

    static int current(List<Revision> revisions) { return revisions.isEmpty() ? 0 : revisions.get(revisions.size() - 1).number; }

    Reply stale(int revision) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", "conflict");
        body.put("message", "Копия на сервере изменилась. Синхронизируйте снова.");
        body.put("revision", revision);
        return Reply.json(409, body);
    }

    Reply documents(Call c, String p, String scope) {
        Map<String, List<Revision>> store = documents.computeIfAbsent(scope, k -> new TreeMap<>());
        Matcher m;
        if (p.equals("/api/v1/personal/documents/")) {
            List<Object> items = new ArrayList<>();
            store.forEach((id, revisions) -> {
                Revision last = revisions.get(revisions.size() - 1);
                items.add(Map.of("id", id, "kind", last.kind, "title", last.title, "revision", last.number, "updatedAt", last.created));
            });
            return Reply.json(200, Map.of("items", items));
        }
        if ((m = match("/api/v1/personal/documents/(UUID)/", p)) != null) {
            Revision r = pick(store.get(m.group(1)), c.query.get("revision"));
            if (r == null) return Reply.error(404, "not_found", null);
            return Reply.json(200, Map.of("id", m.group(1), "revision", r.number, "title", r.title,
                "document", new Json.Raw(new String(r.file, StandardCharsets.UTF_8))));
        }
        if ((m = match("/api/v1/personal/documents/(UUID)/file/", p)) != null) {
            Revision r = pick(store.get(m.group(1)), c.query.get("revision"));
            if (r == null) return Reply.error(404, "not_found", null);
            return Reply.file("application/json", m.group(1) + ".document.json", r.file);
        }
        if ((m = match("/api/v1/personal/documents/(UUID)/snapshot/", p)) != null && c.method.equals("POST")) {
            String id = m.group(1);
            Multipart form = Multipart.parse(c);
            byte[] file = form.files.get("file");
            if (file == null || file.length == 0) throw new BadRequest("Нет файла документа");
            Map<String, Object> document = Json.object(file);
            if (!id.equals(document.get("id"))) throw new BadRequest("Документ не совпадает с адресом");
            Object kind = document.get("kind");
            if (!"bom".equals(kind) && !"timesheet".equals(kind)) throw new BadRequest("Неизвестный вид документа");
            List<Revision> revisions = store.computeIfAbsent(id, k -> new ArrayList<>());
            int base = revisionOf(form.fields);
            if (base != current(revisions)) {
                if (revisions.isEmpty()) store.remove(id);
                return stale(current(revisions));
            }
            Revision r = new Revision();
            r.number = base + 1;
            r.title = form.fields.getOrDefault("name", String.valueOf(document.get("title")));
            r.kind = (String) kind;
            r.created = System.currentTimeMillis();
            r.file = file;
            revisions.add(r);
            return Reply.json(200, Map.of("id", id, "revision", r.number));
        }
        return null;
    }

    Reply measurements(Call c, String p, String scope) {
        Map<String, List<Revision>> store = measurements.computeIfAbsent(scope, k -> new TreeMap<>());
        Matcher m;
        if (p.equals("/api/v1/personal/measurements/")) {
            List<Object> items = new ArrayList<>();
            store.forEach((id, revisions) -> {
                Revision last = revisions.get(revisions.size() - 1);
                items.add(Map.of("id", id, "title", last.title, "revision", last.number, "sourceUpdated", last.sourceUpdated,
                    "fingerprint", last.fingerprint, "updatedAt", last.created));
            });
            return Reply.json(200, Map.of("syncProtocol", 2, "items", items));
        }
        if ((m = match("/api/v1/personal/measurements/(UUID)/(archive|pdf)/", p)) != null) {
            Revision r = pick(store.get(m.group(1)), c.query.get("revision"));
            if (r == null) return Reply.error(404, "not_found", null);
            return m.group(2).equals("archive")
                ? Reply.file("application/zip", m.group(1) + ".zip", r.archive)
                : Reply.file("application/pdf", r.title + ".pdf", r.file);
        }
        if ((m = match("/api/v1/personal/measurements/(UUID)/snapshot/", p)) != null && c.method.equals("POST")) {
            String id = m.group(1);
            Multipart form = Multipart.parse(c);
            byte[] pdf = form.files.get("file"), archive = form.files.get("archive");
            if (pdf == null || pdf.length == 0 || archive == null || archive.length == 0) throw new BadRequest("Нужны PDF и архив замера");
            String name = form.fields.getOrDefault("name", "");
            if (name.length() > 180) throw new BadRequest("Название замера длиннее 180 символов");
            Revision r = cardArchive(id, archive);
            List<Revision> revisions = store.computeIfAbsent(id, k -> new ArrayList<>());
            int base = revisionOf(form.fields);
            if (base != current(revisions)) {
                if (revisions.isEmpty()) store.remove(id);
                return stale(current(revisions));
            }
            r.number = base + 1;
            r.title = name;
            r.created = System.currentTimeMillis();
            r.file = pdf;
            r.archive = archive;
            revisions.add(r);
            return Reply.json(200, Map.of("id", id, "revision", r.number, "fingerprint", r.fingerprint));
        }
        return null;
    }

    // Reads a card archive: card.csv (its META row names the card and its `updated` time) and
    // assets/*; the fingerprint is SHA-256 over the entries sorted by name, each as
    // "name\0length\0" + bytes, without О_карточке.txt.
    static Revision cardArchive(String id, byte[] archive) {
        TreeMap<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory() || entry.getName().equals("О_карточке.txt")) continue;
                if (!entry.getName().equals("card.csv") && !entry.getName().startsWith("assets/")) throw new BadRequest("Лишний файл в архиве: " + entry.getName());
                entries.put(entry.getName(), zip.readAllBytes());
            }
        } catch (IOException e) {
            throw new BadRequest("Архив замера повреждён");
        }
        byte[] card = entries.get("card.csv");
        if (card == null) throw new BadRequest("В архиве нет карточки");
        List<String> meta = null;
        for (List<String> row : Csv.rows(new String(card, StandardCharsets.UTF_8))) if (!row.isEmpty() && row.get(0).equals("META")) meta = row;
        if (meta == null || meta.size() < 6 || !meta.get(1).equals(id)) throw new BadRequest("Карточка в архиве не совпадает с адресом");
        Revision r = new Revision();
        try { r.sourceUpdated = Long.parseLong(meta.get(5)); } catch (NumberFormatException e) { throw new BadRequest("Неверное время изменения карточки"); }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            entries.forEach((name, bytes) -> {
                digest.update((name + "\0" + bytes.length + "\0").getBytes(StandardCharsets.UTF_8));
                digest.update(bytes);
            });
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            r.fingerprint = hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    Reply project(Call c, Account me, String id, String rest, boolean post) {
        Project project = projects.get(id);
        if (project == null) return Reply.error(404, "not_found", null);
        Company company = companies.get(project.companyId);
        Set<String> granted = project.grants.getOrDefault(me.id, Set.of());
        if (company == null || !company.members.contains(me.id)) return Reply.error(403, "forbidden", null);
        Matcher m;
        if (rest.isEmpty()) {
            return Reply.json(200, Map.of("id", project.id, "name", project.name, "workspaceId", project.companyId,
                "permissions", new ArrayList<>(granted)));
        }
        if (rest.equals("attachments/") && !post) {
            List<Object> items = new ArrayList<>();
            for (Attachment a : project.attachments) items.add(attachmentJson(project, a));
            return Reply.json(200, Map.of("items", items));
        }
        if (rest.equals("attachments/") && post) {
            Multipart form = Multipart.parse(c);
            String kind = form.fields.getOrDefault("kind", ""), name = form.fields.getOrDefault("name", "");
            if (name.length() > 180) throw new BadRequest("Название длиннее 180 символов");
            byte[] file = form.files.get("file"), archive = form.files.get("archive");
            if (file == null || file.length == 0) throw new BadRequest("Нет файла");
            if (kind.equals("measurement")) {
                if (!granted.contains("measurements.edit")) return Reply.error(403, "forbidden", "Нет права прикреплять замеры к этому объекту");
                if (archive == null || archive.length == 0) throw new BadRequest("Нет архива замера");
            } else if (kind.equals("file")) {
                if (!granted.contains("files.edit")) return Reply.error(403, "forbidden", "Нет права добавлять файлы к этому объекту");
            } else throw new BadRequest("Неизвестный вид вложения");
            Attachment a = new Attachment();
            a.id = UUID.randomUUID().toString();
            a.kind = kind;
            a.name = name;
            a.by = me.id;
            a.created = System.currentTimeMillis();
            a.file = file;
            a.fileName = form.names.getOrDefault("file", name);
            a.archive = archive;
            a.archiveName = form.names.getOrDefault("archive", name + ".zip");
            project.attachments.add(a);
            return Reply.json(201, attachmentJson(project, a));
        }
        if ((m = Pattern.compile("attachments/(" + UUID_RE.pattern() + ")/(file|archive)/").matcher(rest)).matches()) {
            for (Attachment a : project.attachments) if (a.id.equals(m.group(1))) {
                byte[] bytes = m.group(2).equals("file") ? a.file : a.archive;
                if (bytes == null) break;
                return Reply.file("application/octet-stream", m.group(2).equals("file") ? a.fileName : a.archiveName, bytes);
            }
            return Reply.error(404, "not_found", null);
        }
        return null;
    }

    static Map<String, Object> attachmentJson(Project project, Attachment a) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", a.id);
        out.put("kind", a.kind);
        out.put("name", a.name);
        out.put("createdBy", a.by);
        out.put("created", a.created);
        out.put("size", a.file.length);
        String base = "/api/v1/projects/" + project.id + "/attachments/" + a.id + "/";
        out.put("fileUrl", base + "file/");
        out.put("archiveUrl", a.archive == null ? null : base + "archive/");
        return out;
    }

    /** multipart/form-data: text fields, file parts and their file names. */
    static class Multipart {
        Map<String, String> fields = new HashMap<>(), names = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();

        static Multipart parse(Call c) {
            String type = String.valueOf(c.header("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!type.startsWith("multipart/form-data") || !b.find()) throw new BadRequest("Ожидается multipart/form-data");
            byte[] body = c.body, delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            Multipart out = new Multipart();
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return out;
                start += 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1), headerEnd);
                if (headerEnd < 0 || next < 0) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (file.find()) {
                        out.files.put(name.group(1), content);
                        out.names.put(name.group(1), file.group(1));
                    } else out.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                at = next + 2;
            }
            throw new BadRequest("Неполное тело multipart");
        }

        static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** The card format's CSV: cells quoted with doubled quotes, separated by ';', rows by '\n'. */
    static class Csv {
        static List<List<String>> rows(String text) {
            List<List<String>> rows = new ArrayList<>();
            List<String> row = new ArrayList<>();
            StringBuilder cell = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (quoted) {
                    if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') { cell.append('"'); i++; }
                    else if (ch == '"') quoted = false;
                    else cell.append(ch);
                } else if (ch == '"') quoted = true;
                else if (ch == ';') { row.add(cell.toString()); cell.setLength(0); }
                else if (ch == '\n') { row.add(cell.toString()); cell.setLength(0); rows.add(row); row = new ArrayList<>(); }
                else if (ch != '\r') cell.append(ch);
            }
            if (cell.length() > 0 || !row.isEmpty()) { row.add(cell.toString()); rows.add(row); }
            return rows;
        }
    }

    /** Minimal JSON: objects become maps, arrays lists, numbers Long or Double. */
    static class Json {
        record Raw(String text) {}
        static final Object NULL = new Object();

        static Map<String, Object> object(byte[] bytes) {
            Object value;
            try { value = new Json(new String(bytes, StandardCharsets.UTF_8)).value(); }
            catch (RuntimeException e) { throw new BadRequest("Неверный JSON"); }
            if (!(value instanceof Map)) throw new BadRequest("Ожидается объект JSON");
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
            map.replaceAll((k, v) -> v == NULL ? null : v);
            return map;
        }

        final String s;
        int i;
        Json(String s) { this.s = s; }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            char ch = s.charAt(i);
            if (ch == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    ws(); String key = string(); ws();
                    if (s.charAt(i++) != ':') throw new IllegalArgumentException();
                    map.put(key, value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    if (s.charAt(i++) != '}') throw new IllegalArgumentException();
                    return map;
                }
            }
            if (ch == '[') {
                List<Object> list = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    if (s.charAt(i++) != ']') throw new IllegalArgumentException();
                    return list;
                }
            }
            if (ch == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return NULL; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        String string() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException();
            StringBuilder out = new StringBuilder();
            while (true) {
                char ch = s.charAt(i++);
                if (ch == '"') return out.toString();
                if (ch != '\\') { out.append(ch); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> { out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> out.append(e);
                }
            }
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof Raw raw) return raw.text();
            if (value instanceof String text) {
                StringBuilder out = new StringBuilder("\"");
                for (char ch : text.toCharArray()) {
                    if (ch == '"' || ch == '\\') out.append('\\').append(ch);
                    else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                    else out.append(ch);
                }
                return out.append('"').toString();
            }
            if (value instanceof Map<?, ?> map) {
                StringBuilder out = new StringBuilder("{");
                map.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(write(String.valueOf(k))).append(':').append(write(v)));
                return out.append('}').toString();
            }
            if (value instanceof List<?> list) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : list) out.append(out.length() > 1 ? "," : "").append(write(item));
                return out.append(']').toString();
            }
            return String.valueOf(value);
        }
    }
}
