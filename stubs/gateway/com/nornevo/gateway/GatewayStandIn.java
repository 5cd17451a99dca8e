// Stand-in for the payment gateway, which can't be had here: serves mobile_auth, transactions,
// send_receipt and xmltrans2.cgi over HTTPS from merchants.properties, keeping its records in memory.
package com.nornevo.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GatewayStandIn implements HttpHandler {
    public static final String PASSWORD = "changeit";
    private static final AtomicLong NEXT_XID = new AtomicLong(100001);
    private static final Pattern TRACK = Pattern.compile("[%;]B?(\\d{12,19})[=^](?:[^^]*\\^)?(\\d\\d)(\\d\\d)");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.systemDefault());
    private static final String[][] OUT = {{"Status", "status"}, {"ErrorMessage", "error_message"}, {"XID", "xid"},
            {"AuthCode", "auth_code"}, {"AuthAmount", "authorized_amount"}, {"Total", "total"}, {"Balance", "balance"},
            {"CardName", "card_name"}, {"AID", "aid"}, {"ApplicationLabel", "application_label"},
            {"ApplicationPreferredName", "application_preferred_name"}, {"CVMResults", "card_holder_verification_result"},
            {"Cryptogram", "cryptogram_type"}, {"IAD", "issuer_application_data"}, {"TVR", "transaction_verification_result"},
            {"UnpredictableNumber", "unpredictable_number"}};
    private static final String[][] CUSTOMER = {{"Email", "customer_email"}, {"CustId", "customer_id"},
            {"Address1", "billing_address"}, {"FirstName", "billing_first_name"}, {"LastName", "billing_last_name"},
            {"City", "billing_city"}, {"State", "billing_state"}, {"Zip", "billing_postal_code"},
            {"Country", "billing_country"}, {"Phone", "customer_phone"}};

    /** One recorded transaction: its History JSON fields, plus what the tests may want to check. */
    public static final class Txn extends LinkedHashMap<String, Object> {
        public final String merchant, request;
        public final List<String> receipts = new ArrayList<>();
        public String signature;

        Txn(String merchant, String request) {
            this.merchant = merchant;
            this.request = request;
        }

        Txn set(String key, Object value) {
            if (value != null) put(key, value);
            return this;
        }
    }

    private final Properties data = new Properties();
    private final List<Txn> txns = new ArrayList<>();
    private final List<String> pages = new ArrayList<>();
    private final HttpsServer server;
    /** While true the gateway can't be reached: it closes each connection unanswered. */
    public volatile boolean unreachable;

    private GatewayStandIn(int port) throws Exception {
        try (InputStream in = new FileInputStream(System.getProperty("gateway.data", "stubs/gateway/merchants.properties"))) {
            data.load(in);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gateway.keystore", "target/gateway-keystore.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
    }

    public static GatewayStandIn start(int port) throws Exception {
        return new GatewayStandIn(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** Every recorded transaction of every merchant, oldest first. */
    public synchronized List<Txn> transactions() {
        return new ArrayList<>(txns);
    }

    /** Every history page asked for, as its query ("page=1&per_page=40"), oldest first. */
    public synchronized List<String> pages() {
        return new ArrayList<>(pages);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("gateway.port", 443);
        start(port);
        System.out.println("Gateway stand-in listening on port " + port);
    }

    @Override
    public synchronized void handle(HttpExchange x) throws IOException {
        if (unreachable) {
            x.close();
            return;
        }
        try {
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            switch (x.getRequestURI().getPath()) {
                case "/h/merchant_api/mobile_auth" -> signIn(x);
                case "/h/merchant_api/transactions" -> history(x);
                case "/h/merchant_api/send_receipt" -> receipt(x, body);
                case "/cgi-bin/rc4/xmltrans2.cgi" -> transaction(x, body);
                default -> send(x, 404, null, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e));
        }
    }

    private void signIn(HttpExchange x) throws IOException {
        String[] auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).split(":", 2);
        String[] entry;
        try {
            entry = data.getProperty("login." + b64(auth[0]), "").split(" ", 2);
            if (auth.length < 2 || entry[0].isEmpty() || !entry[0].equals(b64(auth[1]))) entry = null;
        } catch (IllegalArgumentException e) {
            entry = null;
        }
        if (entry == null) {
            send(x, 401, "text/plain", "Invalid login credentials");
            return;
        }
        List<Object> merchants = new ArrayList<>();
        if (entry.length > 1) for (String id : entry[1].split(",")) merchants.add(merchant(id.trim()));
        send(x, 200, "application/json", json(Map.of("merchants", merchants)));
    }

    private Map<String, Object> merchant(String id) {
        Map<String, Object> m = new TreeMap<>(Map.of("authorities", List.of()));
        for (String k : data.stringPropertyNames()) {
            if (!k.startsWith(id + ".")) continue;
            String v = data.getProperty(k);
            k = k.substring(id.length() + 1);
            m.put(k, k.equals("authorities") ? Arrays.stream(v.split(",")).filter(s -> !s.isBlank()).toList() : v);
        }
        return m;
    }

    private Map<String, Object> byUser(String user) {
        for (String k : data.stringPropertyNames()) {
            if (k.endsWith(".api_username") && data.getProperty(k).equals(user)) return merchant(k.substring(0, k.length() - 13));
        }
        return null;
    }

    /** The merchant whose api_username and signature of msg are in the Authorization header, else null. */
    private Map<String, Object> signed(HttpExchange x, String msg) throws Exception {
        String[] auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).split(":", 2);
        try {
            Map<String, Object> m = auth.length < 2 ? null : byUser(b64(auth[0]));
            return m != null && sign(m, msg).equals(auth[1]) ? m : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void history(HttpExchange x) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String p : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        int page = Integer.parseInt(q.getOrDefault("page", "1")), per = Integer.parseInt(q.getOrDefault("per_page", "40"));
        Map<String, Object> m = signed(x, "page=" + page + "&per_page=" + per);
        if (m == null) {
            send(x, 401, "text/plain", "Request authentication has failed");
            return;
        }
        pages.add(x.getRequestURI().getRawQuery());
        List<Txn> mine = new ArrayList<>();
        for (Txn t : txns) if (t.merchant.equals(m.get("api_username"))) mine.add(0, t);
        int from = Math.max(0, (page - 1) * per);
        List<Txn> out = from >= mine.size() ? List.of() : mine.subList(from, Math.min(mine.size(), from + per));
        send(x, 200, "application/json", json(Map.of("transactions", out)));
    }

    private void receipt(HttpExchange x, String body) throws Exception {
        String email = field(body, "email"), xid = field(body, "xid");
        Map<String, Object> m = signed(x, "email=" + email + "&xid=" + xid);
        Txn t = m == null ? null : find(m, xid);
        if (t != null) t.receipts.add(email);
        send(x, m == null ? 401 : t == null ? 400 : 200, "application/json", t == null ? "" : "{\"status\":\"sent\"}");
    }

    private static String field(String json, String name) {
        Matcher v = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return !v.find() ? "" : Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(v.group(1)).replaceAll(e -> Matcher.quoteReplacement(
                e.group(1).length() > 1 ? String.valueOf((char) Integer.parseInt(e.group(1).substring(1), 16)) : e.group(1)));
    }

    private Txn find(Map<String, Object> m, String xid) {
        for (Txn t : txns) if (t.merchant.equals(m.get("api_username")) && String.valueOf(t.get("xid")).equals(xid)) return t;
        return null;
    }

    private void transaction(HttpExchange x, String body) throws Exception {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(UTF_8))).getDocumentElement();
        } catch (Exception e) {
            send(x, 400, "text/plain", "Malformed request");
            return;
        }
        int a = body.indexOf("</APICredentials>"), z = body.lastIndexOf("</GatewayInterface>");
        Map<String, Object> m = byUser(text(root, "Username"));
        if (m == null || a < 0 || z < a || !sign(m, body.substring(a + 17, z)).equals(text(root, "PayloadSignature"))) {
            send(x, 403, "text/plain", "Invalid login credentials");
            return;
        }
        Element op = null;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && !e.getTagName().equals("APICredentials")) op = e;
        }
        Map<String, String> tags = new HashMap<>();
        NodeList tl = root.getElementsByTagName("Tag");
        for (int i = 0; i < tl.getLength(); i++) {
            Element e = (Element) tl.item(i);
            tags.put(e.getAttribute("identifier").toUpperCase(Locale.ROOT), e.getTextContent());
        }
        String user = (String) m.get("api_username"), kind = op == null ? "" : op.getTagName();
        long now = Instant.now().getEpochSecond();
        if (kind.equals("AuthTransaction")) {
            // Approval is decided locally, not by any card issuer or network: a keyed card number
            // must pass the Luhn check and its expiry must not be past, and a chip card with a
            // balance.<last four> property is limited to that balance.
            Txn t = auth(new Txn(user, body), op, tags);
            t.set("xid", NEXT_XID.getAndIncrement()).set("timestamp", now);
            // The auth code comes from the xid alone through code(), so each xid always gets the
            // same code, where a real authorisation code is issued by the card issuer.
            txns.add(t.set("auth_code", "ok".equals(t.get("status")) ? code((Long) t.get("xid")) : null));
            reply(x, t, !tags.isEmpty());
            return;
        }
        Txn o = find(m, text(op, "OperationXID"));
        boolean refund = kind.equals("TranRefundTransaction"), sig = kind.equals("AddSignature");
        String err = o == null ? (sig ? "System could not load transaction data for parent transaction" : "Unknown transaction")
                : sig ? null : !"ok".equals(o.get("status")) ? "Transaction was not approved"
                : Boolean.TRUE.equals(o.get("voided")) ? "Transaction already voided"
                : refund && Boolean.TRUE.equals(o.get("refunded")) ? "Transaction already refunded" : null;
        if (!refund && !sig && !kind.equals("VoidTransaction") && !kind.equals("PostAuthTransaction")) err = "Unsupported transaction";
        if (err != null) {
            reply(x, new Txn(user, body).set("status", "declined").set("error_message", err).set("timestamp", now), false);
        } else if (sig) {
            // The signature image is stored as sent, replacing any earlier one, with no check of
            // its content.
            o.signature = text(op, "ImageData");
            reply(x, o, !tags.isEmpty());
        } else {
            long xid = NEXT_XID.getAndIncrement();
            Txn t = new Txn(user, body);
            t.putAll(o);
            for (String k : List.of("child_xids", "error_message", "balance")) t.remove(k);
            String action = refund ? "credit" : kind.equals("VoidTransaction") ? "void" : "capture";
            t.set("xid", xid).set("parent_xid", o.get("xid")).set("timestamp", now).set("action", action).set("auth_code", code(xid))
                    .set("total", o.get("authorized_amount")).set("line_items", List.of()).set("voided", false).set("refunded", false);
            List<Object> kids = new ArrayList<>((List<?>) o.getOrDefault("child_xids", List.of()));
            kids.add(xid);
            o.put("child_xids", kids);
            if (!action.equals("capture")) o.put(refund ? "refunded" : "voided", true);
            txns.add(t);
            reply(x, t, !tags.isEmpty());
        }
    }

    private Txn auth(Txn t, Element op, Map<String, String> tags) {
        t.set("action", op.getElementsByTagName("Preauth").getLength() > 0 ? "auth" : "sale");
        for (String[] c : CUSTOMER) t.set(c[1], text(op, c[0]));
        String name = String.join(" ", Arrays.stream(new String[] {text(op, "FirstName"), text(op, "LastName")}).filter(s -> s != null && !s.isBlank()).toList());
        t.set("customerName", name.isEmpty() ? null : name);
        String pan = text(op, "AccountNumber"), mon = text(op, "ExpirationMonth"), yr = text(op, "ExpirationYear"), track = text(op, "TrackData");
        boolean keyed = pan != null;
        Matcher k = TRACK.matcher(track == null ? "" : track);
        if (pan == null && k.find()) {
            pan = k.group(1);
            yr = "20" + k.group(2);
            mon = k.group(3);
        }
        if (pan == null) pan = tags.get("5A");
        String last4 = pan == null || pan.length() < 4 ? null : pan.substring(pan.length() - 4);
        t.set("card_name", pan == null ? null : pan.matches("4.*") ? "Visa" : pan.matches("3[47].*") ? "American Express"
                : pan.matches("(5[1-5]|2[2-7]).*") ? "Mastercard" : pan.matches("6(011|5|4[4-9]).*") ? "Discover" : null);
        t.set("card_last_four", last4).set("card_exp_month", mon).set("card_exp_year", yr).set("swiped", track != null && tags.isEmpty());
        // The chip tags are copied into the record as sent and no cryptogram is verified; the
        // cryptogram type follows only from the first digit of 9F27, where a real issuer checks
        // the cryptogram itself.
        if (!tags.isEmpty()) {
            String cid = tags.get("9F27");
            t.set("transaction_data_source", "CHIP").set("pan", tags.get("5A")).set("aid", tags.getOrDefault("4F", tags.get("9F06")))
                    .set("application_label", ascii(tags.get("50"))).set("application_preferred_name", ascii(tags.get("9F12")))
                    .set("cryptogram_type", cid == null ? null : cid.startsWith("8") ? "ARQC" : cid.startsWith("4") ? "TC" : "AAC")
                    .set("issuer_application_data", tags.get("9F10")).set("transaction_verification_result", tags.get("95"))
                    .set("card_holder_verification_result", tags.get("9F34")).set("unpredictable_number", tags.get("9F37"));
        }
        List<Map<String, Object>> items = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        NodeList il = op.getElementsByTagName("Item");
        for (int i = 0; i < il.getLength(); i++) {
            Element e = (Element) il.item(i);
            BigDecimal cost = amount(text(e, "Cost")), qty = amount(text(e, "Qty")), sum = cost.multiply(qty);
            total = total.add(sum);
            items.add(Map.of("description", String.valueOf(text(e, "Description")), "cost", cost.doubleValue(),
                    "quantity", qty.longValue(), "total", sum.doubleValue()));
        }
        if (il.getLength() == 0) {
            total = amount(text(op, "Total"));
            items.add(Map.of("description", String.valueOf(text(op, "Description")), "cost", total.doubleValue(), "quantity", 1, "total", total.doubleValue()));
        }
        BigDecimal approved = total;
        String err = keyed && !luhn(pan) ? "Invalid card number" : keyed && expired(mon, yr) ? "Card expired" : null;
        // The balance is looked up only for chip transactions, because tags is empty for keyed and
        // swiped ones.
        String balance = tags.isEmpty() ? null : data.getProperty("balance." + last4);
        if (err == null && balance != null) {
            BigDecimal b = amount(balance);
            approved = b.min(total);
            if (b.signum() <= 0) err = "Insufficient funds";
            else t.set("balance", b.subtract(approved).doubleValue());
        }
        return t.set("status", err == null ? "ok" : "declined").set("error_message", err).set("total", total.doubleValue())
                .set("authorized_amount", err == null ? approved.doubleValue() : 0.0).set("voided", false).set("refunded", false)
                .set("testMode", false).set("line_items", items);
    }

    /** A chip reply comes indented, with an empty element for each result field the transaction lacks. */
    private void reply(HttpExchange x, Txn t, boolean chip) throws IOException {
        String indent = chip ? "\n    " : "";
        StringBuilder b = new StringBuilder("<GatewayInterface><TransactionResponse><TransactionResult>");
        for (String[] f : OUT) element(b, indent, f[0], t.get(f[1]));
        element(b, indent, "TimeStamp", STAMP.format(Instant.ofEpochSecond((Long) t.get("timestamp"))));
        Object action = t.get("action");
        element(b, indent, "RefundTransactionType", action == null ? null : action.equals("credit") ? "CREDIT" : action.equals("void") ? "VOID" : "CHARGE");
        // ResponseScripts holds one of two fixed values chosen by the status alone, where a real
        // issuer sends its own response data.
        if (chip) element(b, indent, "ResponseScripts", "ok".equals(t.get("status")) ? "8A023030" : "8A023035");
        send(x, 200, "text/xml", b.append(indent.isEmpty() ? "" : "\n").append("</TransactionResult></TransactionResponse></GatewayInterface>").toString());
    }

    private static void element(StringBuilder b, String indent, String tag, Object v) {
        String s = v instanceof Double d ? String.format(Locale.US, "%.2f", d) : v == null ? "" : v.toString();
        if (!s.isEmpty() || !indent.isEmpty()) b.append(indent).append('<').append(tag).append('>').append(s.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(tag).append('>');
    }

    private static String text(Element scope, String tag) {
        NodeList l = scope == null ? null : scope.getElementsByTagName(tag);
        return l == null || l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    private static BigDecimal amount(String s) {
        try {
            return new BigDecimal(s.replaceAll("[$,\\s]", ""));
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String ascii(String hex) {
        try {
            return hex == null ? null : new String(HexFormat.of().parseHex(hex), UTF_8);
        } catch (IllegalArgumentException e) {
            return hex;
        }
    }

    /**
     * The xid is multiplied by a fixed constant and only the low 24 bits are kept, so the code is
     * always six hex digits; xid 100001 and later ids give codes that do not follow their order.
     */
    private static String code(long xid) {
        return String.format("%06X", xid * 2654435761L & 0xFFFFFF);
    }

    private static boolean luhn(String pan) {
        if (!pan.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        return sum % 10 == 0;
    }

    private static boolean expired(String mon, String yr) {
        try {
            int y = Integer.parseInt(yr.trim());
            return YearMonth.of(y < 100 ? y + 2000 : y, Integer.parseInt(mon.trim())).isBefore(YearMonth.now());
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static String b64(String s) {
        return new String(Base64.getDecoder().decode(s), UTF_8);
    }

    private static String sign(Map<String, Object> merchant, String msg) throws Exception {
        String key = (String) merchant.get("api_key");
        byte[] k = new byte[key.length()];
        for (int i = 0; i < k.length; i++) k[i] = (byte) key.charAt(i);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(k, "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(msg.getBytes(UTF_8)));
    }

    private static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
