/*
 * Stand-in for the app's backend server (the rental operator's API at
 * /android/appmember/<area>/<name>.json). Written from the app's own calls; it keeps all state in
 * memory, seeded from stub-seed.json on the class path. The tests and the start run it in-process.
 * 后台替身：JDK 自带 HttpServer，表单/multipart 请求，cookie 会话，HTTP 200 + {"status","msg","errorcode","result"}。
 * 支付、实名审核、芝麻刷脸、申诉处理、长租预约只能由测试通过本类的 Java 方法完成（没有支付通道和运营后台）。
 */
package com.quamerio.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    /** sendSMS 验签用的密钥，与 app 的 SignUtil 中的 KEY 相同（只在这里写一次）。 */
    static final String SIGN_KEY = "c2732ef0a3d69acda2bd55c82ff8d0ac";
    static final String PREFIX = "/android/appmember/";
    static final String COOKIE = "SESSIONID";
    /** queryBikeByRange 的搜索半径（米）。 */
    static final double RANGE_METERS = 2000;
    static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private HttpServer http;
    private final Random random = new Random();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private List<Object> customers, bikes, notices, coupons;
    private Map<String, Object> config;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final List<Map<String, Object>> payments = new ArrayList<>();
    private final List<Map<String, Object>> bikeErrors = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private String lastCaptcha;
    private long seq = 1000;

    /** 会话：图形验证码、短信验证码和登录的会员。 */
    static class Session {
        String id, captcha, smsPhone, smsCode;
        Member member;
    }

    static class Member {
        long id;
        int credit = 100;
        double cash, voucher, deposit;
        String phone, token = "", truename = "", idnumber = "", idphotopath = "", verifystatus = "0", custid = "";
        String getuicid = "", system = "", systemversion = "", systemmodel = "";
        String oldCode, newPhone, newCode, freeDay = "";
        boolean oldOk;
        long freeUsed;
        Map<String, Object> rent, monthcard, longrent, zhima;
        final List<Map<String, Object>> orders = new ArrayList<>(), accountLogs = new ArrayList<>(),
                creditLogs = new ArrayList<>(), refunds = new ArrayList<>(), coupons = new ArrayList<>(),
                appeals = new ArrayList<>();
    }

    /** 一次请求：参数（查询串 + 表单/multipart）、上传的文件和会话。 */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        Session s;
        boolean newCookie;
        String host;

        String p(String name) {
            String v = p.get(name);
            return v == null ? "" : v;
        }
    }

    // ------------------------------------------------------------------ 启动 / 停止

    public static StubServer start(int port) {
        final StubServer server = new StubServer();
        server.load();
        try {
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.serve(exchange);
            }
        });
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on http://127.0.0.1:" + server.port());
    }

    @SuppressWarnings("unchecked")
    private void load() {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-seed.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            Map<String, Object> seed = (Map<String, Object>) new JsonReader(buf.toString("UTF-8")).value();
            customers = (List<Object>) seed.get("customers");
            bikes = (List<Object>) seed.get("bikes");
            notices = (List<Object>) seed.get("notices");
            coupons = (List<Object>) seed.get("coupons");
            config = (Map<String, Object>) seed.get("config");
            for (Object o : bikes) {
                ((Map<String, Object>) o).put("rentstatus", "0");
                ((Map<String, Object>) o).put("locked", true);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------ 测试用 Java API

    /** 最近一次发给该手机号的短信验证码（登录或换绑），没有则为 null。 */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** 最近一次生成的图形验证码文字。 */
    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    /** 支付到账：按订单号把一笔未支付的充值/押金支付设为已付，并入账。 */
    public synchronized boolean settlePayment(String orderNo) {
        for (Map<String, Object> pay : payments) {
            if (pay.get("orderno").equals(orderNo) && "WAIT".equals(pay.get("paystatus"))) {
                Member m = memberById(Long.parseLong((String) pay.get("memberid")));
                pay.put("paystatus", "PAID");
                pay.put("paytime", now());
                double amount = num(pay.get("amount")), gift = num(pay.get("gift"));
                if ("DEPOSIT".equals(pay.get("paykind"))) {
                    m.deposit = amount;
                    accountLog(m, "DEPOSIT", orderNo, 0, 0, amount);
                } else {
                    m.cash = r2(m.cash + amount);
                    m.voucher = r2(m.voucher + gift);
                    accountLog(m, "RECHARGE", orderNo, amount, gift, 0);
                }
                return true;
            }
        }
        return false;
    }

    /** 支付到账：该会员最近一笔未支付的支付。 */
    public synchronized boolean settleLastPayment(String phone) {
        Member m = member(phone);
        for (int i = payments.size() - 1; i >= 0; i--) {
            Map<String, Object> pay = payments.get(i);
            if (pay.get("memberid").equals(String.valueOf(m.id)) && "WAIT".equals(pay.get("paystatus"))) {
                return settlePayment((String) pay.get("orderno"));
            }
        }
        return false;
    }

    /** 运营方审核通过实名认证（verifystatus "1"）。 */
    public synchronized void approveVerify(String phone) {
        member(phone).verifystatus = "1";
    }

    /** 运营方驳回实名认证（verifystatus "2"）。 */
    public synchronized void rejectVerify(String phone) {
        member(phone).verifystatus = "2";
    }

    /** 支付宝刷脸通过：该会员待完成的芝麻认证通过，之后 zhimaVerifySocietyFinish 答 "1"。 */
    public synchronized void passZhima(String phone) {
        Member m = member(phone);
        if (m.zhima != null) {
            m.zhima.put("passed", true);
        }
    }

    public synchronized String verifyStatus(String phone) {
        return member(phone).verifystatus;
    }

    public synchronized void setDeposit(String phone, double deposit) {
        member(phone).deposit = deposit;
    }

    public synchronized void setBalance(String phone, double cash, double voucher) {
        Member m = member(phone);
        m.cash = cash;
        m.voucher = voucher;
    }

    /** 该手机号会员的 token（没有会员则建一个），测试可写进 prefs 后走 quickLogin。 */
    public synchronized String memberToken(String phone) {
        Member m = member(phone);
        if (m.token.equals("")) {
            m.token = randomHex(16);
        }
        return m.token;
    }

    /** 给会员建一个待取车的长租预约（app 里没有建预约的入口）。 */
    public synchronized void applyLongrent(String phone, int day) {
        Member m = member(phone);
        m.longrent = obj("applyid", next(), "custid", operator(m).get("custid"), "day", day, "createtime", now(),
                "finishtime", "", "applystatus", "WAIT");
    }

    /** 运营方处理申诉：该订单的申诉设为 CONFIRMED（confirmed）或 REJECTED，记下处理时间和备注。 */
    public synchronized void decideAppeal(String phone, String orderno, boolean confirmed, String remark) {
        Map<String, Object> appeal = find(member(phone).appeals, "orderno", orderno);
        appeal.put("appealstatus", confirmed ? "CONFIRMED" : "REJECTED");
        appeal.put("appealtime", now());
        appeal.put("remark", remark);
    }

    /** 门店把车交给长租会员（运营方的操作，app 里没有入口）：renttype "1"，endtime 到期。 */
    public synchronized void handOverLongrent(String phone, String bikecode, String endtime) {
        startRent(member(phone), bikeByCode(bikecode), "1", endtime, "", "");
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json;charset=UTF-8";
        int code = 200;
        Req r = new Req();
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                String path = ex.getRequestURI().getPath();
                if (!path.startsWith(PREFIX)) {
                    out = files.get(path.substring(1));
                    type = "image/jpeg";
                } else {
                    parse(ex, body, r);
                    Map<String, Object> res = api(path.substring(PREFIX.length()), r);
                    out = res == null ? null : toJson(res).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = toJson(err("50000", "服务器错误: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        if (out == null) {
            code = 404;
            out = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (r.newCookie) {
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + r.s.id + "; Path=/");
        }
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private void parse(HttpExchange ex, byte[] body, Req r) throws IOException {
        r.host = ex.getRequestHeaders().getFirst("Host");
        form(ex.getRequestURI().getRawQuery(), r.p);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/form-data")) {
            multipart(body, ct, r);
        } else {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                        r.s = sessions.get(kv[1]);
                    }
                }
            }
        }
        if (r.s == null) {
            newSession(r);
        }
    }

    private void newSession(Req r) {
        r.s = new Session();
        r.s.id = randomHex(16);
        sessions.put(r.s.id, r.s);
        r.newCookie = true;
    }

    private static void form(String text, Map<String, String> p) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
    }

    /** multipart/form-data：文本字段进参数，带 filename 的进文件。 */
    private static void multipart(byte[] body, String ct, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) {
            return;
        }
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : raw.split(Pattern.quote("--" + bm.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher nm = name.matcher(headers);
            if (!nm.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                r.files.put(nm.group(1), bytes);
            } else {
                r.p.put(nm.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    // ------------------------------------------------------------------ 接口分发

    @SuppressWarnings("unchecked")
    private Map<String, Object> api(String name, Req r) throws Exception {
        switch (name) {
            case "member/smsVerifyImage.json":
                return smsVerifyImage(r);
            case "member/sendSMS.json":
                return sendSMS(r);
            case "member/smsLogin.json":
                return smsLogin(r);
            case "member/quickLogin.json":
                return quickLogin(r);
            case "open/getConfig.json":
                return ok(config, "");
            case "open/getMemberCreditLogTypes.json":
                return ok(obj("memberCreditLogTypes", config.get("memberCreditLogTypes")), "");
            case "open/getCustomer.json":
                return getCustomer(r);
            case "open/queryCustomer.json":
                return queryCustomer(r);
            case "open/queryHeadlineNotice.json":
                return queryNotice(r, true);
            case "open/queryNotice.json":
                return queryNotice(r, false);
            case "bike/queryBikeByRange.json":
                return queryBikeByRange(r);
            case "bike/getBikeInfo.json":
                return getBikeInfo(r);
            default:
                break;
        }
        if (!KNOWN.contains(name)) {
            return null;
        }
        Member m = r.s.member;
        if (m == null) {
            return err("50001", "登录已过期，请重新登录");
        }
        switch (name) {
            case "member/getMemberInfo.json":
                return getMemberInfo(m);
            case "member/logout.json":
                r.s.member = null;
                m.token = "";
                return ok(null, "退出成功");
            case "member/sendSMSOldMobile.json":
                if (!r.p("telephone").equals(m.phone)) {
                    return err("50101", "手机号与当前账号不一致");
                }
                m.oldCode = sms(m.phone);
                m.oldOk = false;
                return ok(null, "验证码已发送");
            case "member/authSMSOldMobile.json":
                if (m.oldCode == null || !m.oldCode.equals(r.p("code").trim())) {
                    return err("50102", "验证码错误");
                }
                m.oldCode = null;
                m.oldOk = true;
                return ok(null, "验证成功");
            case "member/sendSMSNewMobile.json":
                return sendSMSNewMobile(r, m);
            case "member/newSmsChangeMobile.json":
                if (!m.oldOk || m.newCode == null || !m.newCode.equals(r.p("code").trim())) {
                    return err("50102", "验证码错误");
                }
                m.phone = m.newPhone;
                m.oldOk = false;
                m.newCode = null;
                m.newPhone = null;
                return ok(obj("member", memberJson(m)), "变更成功");
            case "member/saveVerify.json":
                return saveVerify(r, m);
            case "member/zhimaVerifySocietyInit.json":
                return zhimaInit(r, m);
            case "member/zhimaVerifySocietyFinish.json":
                return zhimaFinish(m);
            case "member/queryMemberCreditLog.json":
                return ok(page(r, m.creditLogs), "");
            case "member/account/getMemberAccountInfo.json":
                return ok(obj("rechargeRules", operator(m).get("rechargeRules"), "account", account(m)), "");
            case "member/account/alipayRecharge.json":
            case "member/account/wxpayRecharge.json":
            case "member/account/alipayDeposit.json":
            case "member/account/wxpayDeposit.json":
                return payOrder(name, r, m);
            case "member/account/refundDeposit.json":
                return refundDeposit(m);
            case "member/account/queryRefund.json":
            case "member/account/queryRefundDeposit.json":
                return ok(page(r, m.refunds), "");
            case "member/account/queryMemberAccountLog.json":
                return ok(page(r, m.accountLogs), "");
            case "member/account/queryPayment.json":
                List<Map<String, Object>> paid = new ArrayList<>();
                for (Map<String, Object> pay : payments) {
                    if (pay.get("memberid").equals(String.valueOf(m.id)) && "PAID".equals(pay.get("paystatus"))
                            && "RECHARGE".equals(pay.get("paykind"))) {
                        paid.add(pay);
                    }
                }
                return ok(page(r, paid), "");
            case "member/account/getMonthCardRule.json":
                return ok(obj("rule", operator(m).get("monthCardRule")), "");
            case "member/account/buyMonthCard.json":
                return buyMonthCard(m);
            case "bike/reportBikeError.json":
                return reportBikeError(r, m);
            case "rent/rentBike.json":
                return rentBike(r, m);
            case "rent/getRentInfo.json":
                return getRentInfo(m);
            case "rent/unlockBike.json":
            case "rent/lockBike.json":
                if (m.rent == null) {
                    return err("50302", "当前没有租车订单");
                }
                // Locking and unlocking only set the locked flag on the seeded bike map; no
                // command goes to any lock.
                boolean lock = name.equals("rent/lockBike.json");
                bikeById((String) m.rent.get("bikeid")).put("locked", lock);
                return ok(null, lock ? "上锁成功" : "解锁成功");
            case "rent/returnBike.json":
                return returnBike(r, m);
            case "rent/getOrderInfo.json":
                Map<String, Object> found = find(m.orders, "orderid", r.p("orderid"));
                if (found != null) {
                    return ok(obj("order", found), "");
                }
                return err("50303", "订单不存在");
            case "rent/queryOrder.json":
                List<Map<String, Object>> orders = new ArrayList<>();
                for (Map<String, Object> o : m.orders) {
                    if (((String) o.get("starttime")).startsWith(r.p("date"))) {
                        orders.add(o);
                    }
                }
                return ok(page(r, orders), "");
            case "rent/getLongrent.json":
                if (m.longrent == null) {
                    return err("50304", "您还没有长租预约");
                }
                Map<String, Object> store = (Map<String, Object>) customer((String) m.longrent.get("custid")).get("store");
                Map<String, Object> res = obj("longrentapply", m.longrent);
                res.putAll(store);
                return ok(res, "");
            case "rent/finishLongrent.json":
                if (m.longrent == null || !"WAIT".equals(m.longrent.get("applystatus"))) {
                    return err("50305", "没有待取车的长租预约");
                }
                m.longrent.put("applystatus", "FINISHED");
                m.longrent.put("finishtime", now());
                return ok(obj("longrentapply", m.longrent), "取车成功");
            case "rent/appeal.json":
                return appeal(r, m);
            case "rent/queryAppeal.json":
                return ok(page(r, m.appeals), "");
            case "coupon/queryCoupon.json":
            case "coupon/queryUsedAndExpiredCoupon.json":
                boolean usable = name.equals("coupon/queryCoupon.json");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> c : m.coupons) {
                    if ("UNUSED".equals(c.get("status")) && time((String) c.get("endtime")) < System.currentTimeMillis()) {
                        c.put("status", "EXPIRED");
                    }
                    if (usable == "UNUSED".equals(c.get("status"))) {
                        list.add(c);
                    }
                }
                return ok(page(r, list), "");
            case "coupon/exchangeCoupon.json":
                return exchangeCoupon(r, m);
            default:
                return null;
        }
    }

    /** 需要登录的接口（其余的在 api() 第一个 switch 里，不要求登录）。 */
    static final List<String> KNOWN = java.util.Arrays.asList(
            "member/getMemberInfo.json", "member/logout.json", "member/sendSMSOldMobile.json",
            "member/authSMSOldMobile.json", "member/sendSMSNewMobile.json", "member/newSmsChangeMobile.json",
            "member/saveVerify.json", "member/zhimaVerifySocietyInit.json", "member/zhimaVerifySocietyFinish.json",
            "member/queryMemberCreditLog.json", "member/account/getMemberAccountInfo.json",
            "member/account/alipayRecharge.json", "member/account/wxpayRecharge.json",
            "member/account/alipayDeposit.json", "member/account/wxpayDeposit.json",
            "member/account/refundDeposit.json", "member/account/queryRefund.json",
            "member/account/queryRefundDeposit.json", "member/account/queryMemberAccountLog.json",
            "member/account/queryPayment.json", "member/account/getMonthCardRule.json",
            "member/account/buyMonthCard.json", "bike/reportBikeError.json", "rent/rentBike.json",
            "rent/getRentInfo.json", "rent/unlockBike.json", "rent/lockBike.json", "rent/returnBike.json",
            "rent/getOrderInfo.json", "rent/queryOrder.json", "rent/getLongrent.json", "rent/finishLongrent.json",
            "rent/appeal.json", "rent/queryAppeal.json", "coupon/queryCoupon.json", "coupon/exchangeCoupon.json",
            "coupon/queryUsedAndExpiredCoupon.json");

    // ------------------------------------------------------------------ 登录

    private Map<String, Object> smsVerifyImage(Req r) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            text.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        }
        r.s.captcha = text.toString();
        lastCaptcha = r.s.captcha;
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(236, 240, 245));
        g.fillRect(0, 0, 100, 40);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            g.drawString(String.valueOf(text.charAt(i)), 8 + i * 22, 28 + random.nextInt(8));
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return ok(obj("image", Base64.getEncoder().encodeToString(png.toByteArray())), "");
    }

    private Map<String, Object> sendSMS(Req r) {
        // 签名：除 sign 外的参数按名排序，k=v 用 & 连接，再接 &key=KEY，取小写十六进制 MD5
        Map<String, String> signed = new TreeMap<>(r.p);
        signed.remove("sign");
        if (!sign(signed).equals(r.p("sign"))) {
            return err("50010", "签名错误");
        }
        if (r.s.captcha == null || !r.s.captcha.equalsIgnoreCase(r.p("imagecode").trim())) {
            return err("50011", "图形验证码错误");
        }
        r.s.captcha = null;
        String phone = r.p("telephone").trim();
        if (!phone.matches("\\d{11}")) {
            return err("50013", "手机号格式不正确");
        }
        r.s.smsPhone = phone;
        r.s.smsCode = sms(phone);
        return ok(null, "验证码已发送");
    }

    private Map<String, Object> smsLogin(Req r) {
        if (r.s.smsCode == null || !r.s.smsCode.equals(r.p("code").trim()) || !r.s.smsPhone.equals(r.p("telephone"))) {
            return err("50012", "验证码错误");
        }
        Member m = member(r.s.smsPhone);
        r.s.smsCode = null;
        m.token = randomHex(16);
        device(r, m);
        r.s.member = m;
        return ok(obj("member", memberJson(m)), "登录成功");
    }

    /** BaseActivity.quickLogin：membername + token 换一个新会话。 */
    private Map<String, Object> quickLogin(Req r) {
        for (Member m : members) {
            if (m.phone.equals(r.p("membername")) && !m.token.equals("") && m.token.equals(r.p("token"))) {
                newSession(r);
                r.s.member = m;
                device(r, m);
                return ok(obj("member", memberJson(m)), "登录成功");
            }
        }
        return err("50002", "登录信息已失效，请重新登录");
    }

    private static void device(Req r, Member m) {
        m.getuicid = r.p("getuicid");
        m.system = r.p("system");
        m.systemversion = r.p("systemversion");
        m.systemmodel = r.p("systemmodel");
    }

    private Map<String, Object> sendSMSNewMobile(Req r, Member m) {
        String phone = r.p("telephone").trim();
        if (!m.oldOk) {
            return err("50103", "请先验证原手机号");
        }
        if (!phone.matches("\\d{11}")) {
            return err("50013", "手机号格式不正确");
        }
        for (Member other : members) {
            if (other.phone.equals(phone)) {
                return err("50104", "该手机号已被使用");
            }
        }
        m.newPhone = phone;
        m.newCode = sms(phone);
        return ok(null, "验证码已发送");
    }

    /** 没有短信网关：验证码打到 System.out，并留给测试读取。 */
    private String sms(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[StubServer] SMS code for " + phone + ": " + code);
        return code;
    }

    // ------------------------------------------------------------------ 会员 / 认证

    private Map<String, Object> getMemberInfo(Member m) {
        Map<String, Object> res = obj("member", memberJson(m), "account", account(m),
                "verify", obj("custid", m.custid, "truename", m.truename, "idnumber", m.idnumber,
                        "idphotopath", m.idphotopath, "verifystatus", m.verifystatus));
        Map<String, Object> cust = m.rent != null ? customer((String) m.rent.get("custid")) : operator(m);
        res.put("districts", cust.get("districts"));
        if (m.rent != null) {
            res.put("rent", rentJson(m));
        }
        if (cardActive(m)) {
            res.put("monthcard", m.monthcard);
        }
        return ok(res, "");
    }

    private Map<String, Object> saveVerify(Req r, Member m) {
        if (customer(r.p("custid")) == null) {
            return err("50901", "请选择所在区域");
        }
        if (r.p("truename").trim().isEmpty() || r.p("idnumber").trim().isEmpty()) {
            return err("50902", "请填写姓名和证件号");
        }
        byte[] photo = r.files.get("idphoto");
        if (photo != null && photo.length > 0) {
            m.idphotopath = "upload/idphoto/" + m.id + "_" + next() + ".jpg";
            files.put(m.idphotopath, photo);
        } else if (m.idphotopath.isEmpty()) {
            return err("50903", "请上传证件照片");
        }
        m.custid = r.p("custid");
        m.truename = r.p("truename").trim();
        m.idnumber = r.p("idnumber").trim();
        m.verifystatus = "3";
        return ok(null, "提交成功，请等待审核");
    }

    private Map<String, Object> zhimaInit(Req r, Member m) {
        if (customer(r.p("custid")) == null) {
            return err("50901", "请选择所在区域");
        }
        if (r.p("truename").trim().isEmpty() || r.p("studentid").trim().isEmpty()) {
            return err("50902", "请填写姓名和身份证号");
        }
        // bizno is made here from the time and the counter. The url points back at this server's
        // /certify path, which serve() does not answer: paths outside PREFIX are looked up among
        // uploaded files and give 404. With Zhima certification both come from Alipay; here the
        // face check is passed only by calling passZhima.
        String bizno = "ZM" + stamp() + next();
        m.zhima = obj("bizno", bizno, "custid", r.p("custid"), "truename", r.p("truename").trim(),
                "idnumber", r.p("studentid").trim(), "returnurl", r.p("returnurl"));
        return ok(obj("url", "http://" + r.host + "/certify?biz_no=" + bizno, "bizno", bizno), "");
    }

    /** 刷脸由支付宝完成（测试以 passZhima 代它），通过后按认证时填的姓名和证件号实名。 */
    private Map<String, Object> zhimaFinish(Member m) {
        if (m.zhima == null) {
            return err("50905", "没有待完成的认证");
        }
        if (!Boolean.TRUE.equals(m.zhima.get("passed"))) {
            return err("50906", "认证未通过");
        }
        m.custid = (String) m.zhima.get("custid");
        m.truename = (String) m.zhima.get("truename");
        m.idnumber = (String) m.zhima.get("idnumber");
        m.verifystatus = "1";
        m.zhima = null;
        return ok(null, "认证成功");
    }

    // ------------------------------------------------------------------ 运营方 / 公告 / 车辆

    @SuppressWarnings("unchecked")
    private Map<String, Object> getCustomer(Req r) {
        String custid = r.p("custid");
        Map<String, Object> c;
        if (custid.isEmpty()) {
            c = r.s.member != null ? operator(r.s.member) : (Map<String, Object>) customers.get(0);
        } else {
            c = customer(custid);
        }
        if (c == null) {
            return err("50901", "运营方不存在");
        }
        return ok(obj("customer", customerJson(c)), "");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> queryCustomer(Req r) {
        List<Object> list = new ArrayList<>();
        for (Object o : customers) {
            if (cityMatch((Map<String, Object>) o, r.p("citycode"))) {
                list.add(customerJson((Map<String, Object>) o));
            }
        }
        return ok(obj("customers", list), "");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> queryNotice(Req r, boolean headline) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : notices) {
            Map<String, Object> n = (Map<String, Object>) o;
            if ((!headline || Boolean.TRUE.equals(n.get("headline")))
                    && time((String) n.get("expiredtime")) > System.currentTimeMillis()) {
                list.add(n);
            }
        }
        // page() 把最后加入的排在最前：按发布时间升序排好
        Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((String) a.get("createtime")).compareTo((String) b.get("createtime"));
            }
        });
        return ok(page(r, list), "");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> queryBikeByRange(Req r) {
        double lat = parse(r.p("lat")), lng = parse(r.p("lng"));
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return err("50206", "定位信息无效");
        }
        List<Object> list = new ArrayList<>();
        List<Object> districts = new ArrayList<>();
        for (Object o : customers) {
            Map<String, Object> c = (Map<String, Object>) o;
            if (!cityMatch(c, r.p("citycode"))) {
                continue;
            }
            districts.addAll((List<Object>) c.get("districts"));
            for (Object b : bikes) {
                Map<String, Object> bike = (Map<String, Object>) b;
                if (bike.get("custid").equals(c.get("custid")) && "0".equals(bike.get("rentstatus"))
                        && meters(lat, lng, num(bike.get("lat")), num(bike.get("lng"))) <= RANGE_METERS) {
                    list.add(bike);
                }
            }
        }
        return ok(obj("bikes", list, "districts", districts), "");
    }

    private Map<String, Object> getBikeInfo(Req r) {
        Map<String, Object> bike = bikeByCode(r.p("bikecode").trim());
        if (bike == null) {
            return err("50204", "车辆不存在");
        }
        List<Object> list = new ArrayList<>();
        list.add(bike);
        return ok(obj("bike", bike, "bikes", list, "districts", customer((String) bike.get("custid")).get("districts"),
                "metereddesc", bike.get("metereddesc")), "");
    }

    private Map<String, Object> reportBikeError(Req r, Member m) {
        if (bikeByCode(r.p("bikecode").trim()) == null) {
            return err("50204", "车辆不存在");
        }
        if (r.p("errortype").isEmpty()) {
            return err("50801", "请选择故障类型");
        }
        bikeErrors.add(obj("errorid", next(), "memberid", String.valueOf(m.id), "bikecode", r.p("bikecode").trim(),
                "errortype", r.p("errortype"), "description", r.p("description"), "createtime", now()));
        return ok(null, "上报成功");
    }

    // ------------------------------------------------------------------ 租车 / 还车

    private Map<String, Object> rentBike(Req r, Member m) {
        if (!"1".equals(m.verifystatus)) {
            return err("50201", "请先完成实名认证");
        }
        if (m.deposit <= 0) {
            return err("50202", "请先缴纳押金");
        }
        if (m.rent != null) {
            return err("50203", "您有未结束的租车订单");
        }
        Map<String, Object> bike = bikeById(r.p("bikeid"));
        if (bike == null) {
            return err("50204", "车辆不存在");
        }
        if (!"0".equals(bike.get("rentstatus"))) {
            return err("50205", "此车已被出租");
        }
        // 再次租车自动取消退押金申请
        for (Map<String, Object> refund : m.refunds) {
            if ("WAIT".equals(refund.get("refundstatus"))) {
                refund.put("refundstatus", "CANCELED");
            }
        }
        startRent(m, bike, "0", "", r.p("startlat"), r.p("startlng"));
        return ok(obj("order", m.rent), "租车成功");
    }

    private void startRent(Member m, Map<String, Object> bike, String renttype, String endtime, String lat, String lng) {
        String id = next();
        m.rent = obj("orderid", id, "orderno", "R" + stamp() + id, "memberid", String.valueOf(m.id),
                "bikeid", bike.get("bikeid"), "bikecode", bike.get("bikecode"), "custid", bike.get("custid"),
                "renttype", renttype, "starttime", now(), "endtime", endtime, "startlat", lat,
                "startlng", lng, "hour_rent_money", bike.get("hour_rent_money"), "orderstatus", "RENTING");
        bike.put("rentstatus", "1");
        bike.put("locked", true);
    }

    private Map<String, Object> getRentInfo(Member m) {
        if (m.rent == null) {
            return err("50302", "当前没有租车订单");
        }
        Map<String, Object> order = obj("orderid", m.rent.get("orderid"), "orderno", m.rent.get("orderno"),
                "custid", m.rent.get("custid"), "starttime", m.rent.get("starttime"), "endtime", m.rent.get("endtime"));
        return ok(obj("bike", bikeById((String) m.rent.get("bikeid")), "rent", rentJson(m), "order", order,
                "servertime", now(), "expiretime", m.rent.get("endtime"),
                "districts", customer((String) m.rent.get("custid")).get("districts")), "");
    }

    private Map<String, Object> rentJson(Member m) {
        Map<String, Object> bike = bikeById((String) m.rent.get("bikeid"));
        Map<String, Object> rent = new LinkedHashMap<>(m.rent);
        rent.put("lat", bike.get("lat"));
        rent.put("lng", bike.get("lng"));
        rent.put("electricity", bike.get("electricity"));
        rent.put("metereddesc", bike.get("metereddesc"));
        return rent;
    }

    private Map<String, Object> returnBike(Req r, Member m) {
        Map<String, Object> rent = m.rent;
        if (rent == null) {
            return err("50302", "当前没有租车订单");
        }
        double lat = parse(r.p("endlat")), lng = parse(r.p("endlng"));
        if (!inDistricts(customer((String) rent.get("custid")), lat, lng)) {
            return err("50301", "当前车辆不在还车区域，请至指定区域内还车");
        }
        // 计费：按开始的小时数 × 车辆每小时价格；骑行卡每天的免费时长先抵扣
        long secs = Math.max(0, (System.currentTimeMillis() - time((String) rent.get("starttime"))) / 1000);
        double price = num(rent.get("hour_rent_money"));
        long hours = Math.max(1, (secs + 3599) / 3600);
        long free = 0;
        if (cardActive(m)) {
            String today = now().substring(0, 10);
            if (!today.equals(m.freeDay)) {
                m.freeDay = today;
                m.freeUsed = 0;
            }
            free = Math.min(Math.max(0, (long) num(m.monthcard.get("freetime")) - m.freeUsed), secs);
            m.freeUsed += free;
        }
        long payHours = free > 0 ? (secs - free + 3599) / 3600 : hours;
        double total = r2(hours * price), charge = r2(payHours * price);
        double[] paid = pay(m, charge, "RENT", (String) rent.get("orderid"));
        rent.put("endtime", now());
        rent.put("endlat", r.p("endlat"));
        rent.put("endlng", r.p("endlng"));
        rent.put("endelectricity", r.p("endelectricity"));
        rent.put("totalamount", total);
        rent.put("discount", fmt(r2(total - charge)));
        rent.put("freetime", free);
        rent.put("payamount", charge);
        rent.put("cashpay", paid[0]);
        rent.put("voucherpay", paid[1]);
        rent.put("orderstatus", "FINISHED");
        creditLog(m, "RIDE", 1);
        Map<String, Object> bike = bikeById((String) rent.get("bikeid"));
        bike.put("rentstatus", "0");
        bike.put("locked", true);
        bike.put("lat", lat);
        bike.put("lng", lng);
        if (r.p("endelectricity").matches("\\d{1,3}")) {
            bike.put("electricity", Math.min(100, Integer.parseInt(r.p("endelectricity"))));
        }
        m.orders.add(rent);
        m.rent = null;
        return ok(obj("order", rent), "还车成功");
    }

    private Map<String, Object> appeal(Req r, Member m) {
        Map<String, Object> order = find(m.orders, "orderid", r.p("orderid"));
        if (order == null) {
            return err("50303", "订单不存在");
        }
        if (!((Map<?, ?>) config.get("orderAppealTypes")).containsKey(r.p("appealtype"))) {
            return err("50802", "请选择申诉类型");
        }
        m.appeals.add(obj("appealid", next(), "orderid", order.get("orderid"), "orderno", order.get("orderno"),
                "bikecode", order.get("bikecode"), "appealtype", r.p("appealtype"), "reason", r.p("reason"),
                "appealstatus", "WAIT", "createtime", now(), "appealtime", "", "remark", ""));
        return ok(null, "申诉成功");
    }

    // ------------------------------------------------------------------ 钱包

    /** 押金/充值下单：生成一笔未支付的支付，返回支付宝订单串或微信支付参数（JSON 文本）。 */
    private Map<String, Object> payOrder(String name, Req r, Member m) {
        Map<String, Object> cust = operator(m);
        boolean deposit = name.endsWith("Deposit.json");
        double amount, gift = 0;
        if (deposit) {
            if (m.deposit > 0) {
                return err("50502", "您已缴纳押金");
            }
            amount = num(cust.get("deposit"));
        } else {
            amount = parse(r.p("totalamount"));
            if (!(amount > 0)) {
                return err("50501", "充值金额不正确");
            }
            for (Object o : (List<?>) cust.get("rechargeRules")) {
                if (num(((Map<?, ?>) o).get("amount")) == amount) {
                    gift = num(((Map<?, ?>) o).get("gift"));
                }
            }
        }
        String id = next(), orderno = "P" + stamp() + id;
        String subject = deposit ? "押金" : "充值";
        boolean ali = name.startsWith("member/account/alipay");
        payments.add(obj("paymentid", id, "orderno", orderno, "memberid", String.valueOf(m.id),
                "paykind", deposit ? "DEPOSIT" : "RECHARGE", "paytype", ali ? "ALIPAY" : "WXPAY",
                "totalamount", r2(amount), "amount", r2(amount), "gift", gift, "paystatus", "WAIT",
                "createtime", now(), "paytime", ""));
        // The order string holds only out_trade_no, subject, total_amount and timestamp, signed
        // with the MD5 scheme of sign() over the shared key. The Alipay app-pay SDK expects
        // app_id, method, biz_content and an RSA sign_type, so no Alipay payment can start from
        // this string. The payment stays WAIT until settlePayment or settleLastPayment is called.
        if (ali) {
            Map<String, String> order = new TreeMap<>();
            order.put("out_trade_no", orderno);
            order.put("subject", subject);
            order.put("total_amount", String.format("%.2f", amount));
            order.put("timestamp", now());
            StringBuilder url = new StringBuilder();
            for (Map.Entry<String, String> e : order.entrySet()) {
                url.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
            return ok(obj("url", url.append("sign=").append(sign(order)).toString(), "orderno", orderno), "");
        }
        // The field names and signing follow the WeChat Pay app-pay request: keys sorted, MD5 with
        // &key= appended, sign in upper case. But prepayid is this server's own order number, not
        // a prepay_id from WeChat Pay's unified order, and the key is SIGN_KEY, not a merchant API
        // key. The IWXAPI from WXAPIFactory in this document answers false to sendReq in any case.
        Map<String, String> wx = new TreeMap<>();
        wx.put("appid", (String) cust.get("wxappid"));
        wx.put("partnerid", (String) cust.get("wxpartnerid"));
        wx.put("prepayid", orderno);
        wx.put("noncestr", randomHex(8));
        wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        wx.put("package", "Sign=WXPay");
        wx.put("sign", sign(wx).toUpperCase());
        return ok(obj("wxpay", toJson(wx), "orderno", orderno), "");
    }

    private Map<String, Object> refundDeposit(Member m) {
        if (m.deposit <= 0) {
            return err("50401", "您还没有缴纳押金");
        }
        if (m.rent != null) {
            return err("50402", "租车中不能退押金");
        }
        for (Map<String, Object> refund : m.refunds) {
            if ("WAIT".equals(refund.get("refundstatus"))) {
                return err("50403", "退押金申请正在处理中");
            }
        }
        // The request is only recorded as WAIT with the member's current deposit. No code here
        // moves a refund past WAIT or takes the deposit off the member. Only rentBike changes a
        // waiting request, by cancelling it.
        String id = next();
        m.refunds.add(obj("refundid", id, "refundno", "T" + stamp() + id, "refundtype", "DEPOSIT", "amount", m.deposit,
                "refundstatus", "WAIT", "createtime", now(), "finishtime", ""));
        return ok(null, "退押金申请已提交");
    }

    private Map<String, Object> buyMonthCard(Member m) {
        Map<?, ?> rule = (Map<?, ?>) operator(m).get("monthCardRule");
        double price = num(rule.get("price"));
        if (m.cash + m.voucher < price) {
            return err("50601", "余额不足，请先充值");
        }
        String id = next();
        pay(m, price, "MONTHCARD", id);
        long days = (long) num(rule.get("days")) * 24 * 3600 * 1000;
        long start = cardActive(m) ? time((String) m.monthcard.get("endtime")) : System.currentTimeMillis();
        m.monthcard = obj("cardid", id, "starttime", cardActive(m) ? m.monthcard.get("starttime") : now(),
                "endtime", timeFormat.format(new Date(start + days)), "freetime", rule.get("freetime"), "price", price);
        return ok(obj("monthcard", m.monthcard), "购买成功");
    }

    private Map<String, Object> exchangeCoupon(Req r, Member m) {
        String code = r.p("couponcode").trim();
        for (Object o : coupons) {
            @SuppressWarnings("unchecked")
            Map<String, Object> c = (Map<String, Object>) o;
            if (!c.get("couponcode").equals(code)) {
                continue;
            }
            if (c.containsKey("memberid")) {
                return err("50702", "该兑换码已被使用");
            }
            if (time((String) c.get("endtime")) < System.currentTimeMillis()) {
                return err("50703", "该兑换码已过期");
            }
            c.put("memberid", String.valueOf(m.id));
            double amount = num(c.get("amount"));
            m.coupons.add(obj("couponid", next(), "couponcode", code, "couponname", c.get("couponname"),
                    "amount", amount, "balance", amount, "starttime", now(), "endtime", c.get("endtime"),
                    "status", "UNUSED", "usetime", ""));
            m.voucher = r2(m.voucher + amount);
            accountLog(m, "COUPON", code, 0, amount, 0);
            return ok(null, "兑换成功");
        }
        return err("50701", "兑换码不存在");
    }

    /** 扣款：先用代金券余额（按兑换顺序用掉优惠券），再用现金，记一条账户流水。返回 {现金, 代金券}。 */
    private double[] pay(Member m, double amount, String type, String refid) {
        double fromVoucher = r2(Math.min(Math.max(m.voucher, 0), amount));
        double fromCash = r2(amount - fromVoucher);
        m.voucher = r2(m.voucher - fromVoucher);
        m.cash = r2(m.cash - fromCash);
        double left = fromVoucher;
        for (Map<String, Object> c : m.coupons) {
            if (left > 0 && "UNUSED".equals(c.get("status"))) {
                double use = Math.min(left, num(c.get("balance")));
                left = r2(left - use);
                c.put("balance", r2(num(c.get("balance")) - use));
                if (num(c.get("balance")) <= 0) {
                    c.put("status", "USED");
                    c.put("usetime", now());
                }
            }
        }
        accountLog(m, type, refid, -fromCash, -fromVoucher, 0);
        return new double[]{fromCash, fromVoucher};
    }

    private void accountLog(Member m, String type, String refid, double cash, double voucher, double deposit) {
        m.accountLogs.add(obj("logid", next(), "referencetype", type, "referenceid", refid, "cashbalance", r2(cash),
                "voucher", r2(voucher), "deposit", r2(deposit), "createtime", now()));
    }

    private void creditLog(Member m, String type, int credit) {
        m.credit += credit;
        m.creditLogs.add(obj("logid", next(), "logtype", type, "credit", credit, "createtime", now()));
    }

    // ------------------------------------------------------------------ 小工具

    /** 按手机号找会员，没有就新建（verifystatus "0"，信用分 100，账户为 0）。 */
    private Member member(String phone) {
        for (Member m : members) {
            if (m.phone.equals(phone)) {
                return m;
            }
        }
        Member m = new Member();
        m.id = Long.parseLong(next());
        m.phone = phone;
        m.credit = 0;
        creditLog(m, "REGISTER", 100);
        members.add(m);
        return m;
    }

    private Member memberById(long id) {
        for (Member m : members) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    private static Map<String, Object> memberJson(Member m) {
        return obj("memberid", String.valueOf(m.id), "membername", m.phone, "truename", m.truename,
                "idnumber", m.idnumber, "idphotopath", m.idphotopath, "custid", m.custid, "token", m.token,
                "verifystatus", m.verifystatus, "credit", m.credit);
    }

    private static Map<String, Object> account(Member m) {
        return obj("cashbalance", m.cash, "voucher", m.voucher, "deposit", m.deposit);
    }

    private static Map<String, Object> customerJson(Map<String, Object> c) {
        return obj("custid", c.get("custid"), "custname", c.get("custname"), "citycode", c.get("citycode"),
                "servicetel", c.get("servicetel"), "deposit", c.get("deposit"));
    }

    private boolean cardActive(Member m) {
        return m.monthcard != null && time((String) m.monthcard.get("endtime")) > System.currentTimeMillis();
    }

    private Map<String, Object> customer(String custid) {
        return find(customers, "custid", custid);
    }

    /** 会员所属运营方；还没选的用第一个。 */
    @SuppressWarnings("unchecked")
    private Map<String, Object> operator(Member m) {
        Map<String, Object> c = customer(m.custid);
        return c != null ? c : (Map<String, Object>) customers.get(0);
    }

    private static boolean cityMatch(Map<String, Object> c, String citycode) {
        return citycode.isEmpty() || citycode.equals(c.get("citycode"));
    }

    private Map<String, Object> bikeById(String id) {
        return find(bikes, "bikeid", id);
    }

    private Map<String, Object> bikeByCode(String code) {
        return find(bikes, "bikecode", code);
    }

    /** 列表里第一条 key 字段等于 value 的记录，没有则为 null。 */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(List<?> list, String key, String value) {
        for (Object o : list) {
            if (((Map<String, Object>) o).get(key).equals(value)) {
                return (Map<String, Object>) o;
            }
        }
        return null;
    }

    /** 点是否落在运营方任一还车区域（多边形，射线法）内。 */
    private static boolean inDistricts(Map<String, Object> cust, double lat, double lng) {
        for (Object d : (List<?>) cust.get("districts")) {
            List<?> poly = (List<?>) d;
            boolean in = false;
            for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
                double yi = num(((Map<?, ?>) poly.get(i)).get("lat")), xi = num(((Map<?, ?>) poly.get(i)).get("lng"));
                double yj = num(((Map<?, ?>) poly.get(j)).get("lat")), xj = num(((Map<?, ?>) poly.get(j)).get("lng"));
                if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                    in = !in;
                }
            }
            if (in) {
                return true;
            }
        }
        return false;
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dy = (lat2 - lat1) * 111320;
        double dx = (lng2 - lng1) * 111320 * Math.cos(Math.toRadians(lat1));
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** 分页：page 从 1 开始，-1 为全部；最新的在前；超出末页返回空 rows。 */
    private static Map<String, Object> page(Req r, List<Map<String, Object>> all) {
        List<Object> newest = new ArrayList<Object>(all);
        Collections.reverse(newest);
        int page = (int) parse(r.p("page")), size = (int) parse(r.p("pageSize"));
        if (r.p("page").isEmpty()) {
            page = 1;
        }
        if (r.p("pageSize").isEmpty() || size <= 0) {
            size = 15;
        }
        List<Object> rows = new ArrayList<>();
        if (page == -1) {
            rows = newest;
        } else if (page >= 1) {
            for (int i = (page - 1) * size; i < Math.min(page * size, newest.size()); i++) {
                rows.add(newest.get(i));
            }
        }
        return obj("total", all.size(), "rows", rows);
    }

    private static String sign(Map<String, String> sorted) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append("&key=").append(SIGN_KEY);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> ok(Map<String, Object> result, String msg) {
        return obj("status", "1", "msg", msg, "errorcode", "", "result", result == null ? obj() : result);
    }

    private static Map<String, Object> err(String code, String msg) {
        return obj("status", "0", "msg", msg, "errorcode", code, "result", obj());
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private String next() {
        return String.valueOf(++seq);
    }

    private String now() {
        return timeFormat.format(new Date());
    }

    private String stamp() {
        return now().replaceAll("[^0-9]", "");
    }

    private long time(String text) {
        try {
            return timeFormat.parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : parse(String.valueOf(o));
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** 数字转文本：整数不带小数点（2 而不是 2.0）。 */
    private static String fmt(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return String.valueOf((long) v);
        }
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    // ------------------------------------------------------------------ JSON

    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            sb.append('"');
            String s = (String) v;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else if (v instanceof Double || v instanceof Float) {
            sb.append(fmt(((Number) v).doubleValue()));
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(first ? "" : ",");
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                sb.append(first ? "" : ",");
                first = false;
                write(sb, o);
            }
            sb.append(']');
        }
    }

    /** 读种子文件用的最小 JSON 解析器：对象保持键的顺序，整数为 Long，小数为 Double。 */
    static class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    skip();
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    skip();
                    if (s.charAt(i++) == '}') {
                        return map;
                    }
                }
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    skip();
                    if (s.charAt(i++) == ']') {
                        return list;
                    }
                }
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 't') {
                            ch = '\t';
                        }
                    }
                    sb.append(ch);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \r\n\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            } else if (word.equals("null")) {
                return null;
            }
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
