/*
 * Every request goes through handle, which holds the same lock as the public setters. It merges
 * the query fields with the body fields, and a body field wins when both have the same name. The
 * captcha path gets a PNG; every other path gets answer's JSON. captcha/check removes the stored
 * text, so each captcha can be checked only once. Paths under email/, plus code/send and
 * account/login, go to answerEmail, which looks up the e-mail by the account, email or type field.
 * Any other path first needs a token or tempToken whose account has the given userId. Only a
 * verified account's phone/verify reply carries the security link and, with notice=true, a
 * suspension notice.
 */
package com.netease.mpay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the remote sign-in server that the account screens' tasks call: a small HTTP server
 * on this machine, on a free port, which points the Constants.SERVER_URL setting at itself. It keeps
 * the accounts a run gives it (addAccount), "sends" each account's code by printing it, and accepts
 * only that code back; it draws each captcha image from a code text of its own, printed too. It keeps
 * e-mail accounts too (addEmail), with their passwords and the mobiles tied to them (relate), and
 * sends an e-mail's code to its mobile the same way.
 * Replies are JSON; a refusal is {"error": ErrorType name, "message": text}.
 */
public class SignInServer {
    private final HttpServer http;
    private final String url;
    private final Random random = new Random();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Map<String, Email> emails = new HashMap<String, Email>();
    private String lastCode;

    private static class Email {
        String password;
        /** mobile: its id */
        final Map<String, String> mobiles = new java.util.LinkedHashMap<String, String>();
        String code;
        String contactLabel;
        String contactContent;
    }

    private static class Account {
        String userId;
        String phone;
        String code;
        boolean verified;
        String noticeTitle;
        String noticeUrl;
    }

    public SignInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://localhost:" + http.getAddress().getPort() + "/";
        System.setProperty(Constants.SERVER_URL, url);
        System.out.println("[sign-in server] at " + url);
    }

    /** Adds an account, sends its phone a code and returns its token. */
    public synchronized String addAccount(String userId, String phone) {
        Account account = new Account();
        account.userId = userId;
        account.phone = phone;
        account.code = String.format("%06d", random.nextInt(1000000));
        String token = "t" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        accounts.put(token, account);
        lastCode = account.code;
        System.out.println("[sign-in server] code " + account.code + " sent to " + phone);
        return token;
    }

    /** The code sent last, as the phone shows it. */
    public synchronized String lastCode() {
        return lastCode;
    }

    /** The code text of the app's captcha image. */
    public synchronized String captcha(String appId) {
        return captchas.get(appId);
    }

    /** Suspends the account: its verification check returns this notice. */
    public synchronized void suspend(String token, String title, String pageUrl) {
        accounts.get(token).noticeTitle = title;
        accounts.get(token).noticeUrl = pageUrl;
    }

    /** Adds an e-mail account with its password. */
    public synchronized void addEmail(String email, String password) {
        emails.put(email, new Email());
        emails.get(email).password = password;
    }

    /** Ties a mobile to the e-mail; a bindable one gets an id ("m" and the mobile), the other none. */
    public synchronized void relate(String email, String mobile, boolean bindable) {
        emails.get(email).mobiles.put(mobile, bindable ? "m" + mobile : "");
    }

    /** Refuses to send the e-mail's codes, naming customer service to contact instead. */
    public synchronized void contact(String email, String label, String content) {
        emails.get(email).contactLabel = label;
        emails.get(email).contactContent = content;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
        try {
            if (path.equals("captcha")) {
                reply(exchange, "image/png", drawCaptcha(form.get("appId"), Integer.parseInt(form.get("type"))));
                return;
            }
            reply(exchange, "application/json", answer(path, form).toString().getBytes("UTF-8"));
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject answer(String path, Map<String, String> form) throws JSONException {
        if (path.equals("captcha/check")) {
            String expected = captchas.remove(form.get("appId"));
            return expected != null && expected.equalsIgnoreCase(form.get("code")) ? new JSONObject()
                    : error("ERR_SERVER", "wrong captcha");
        }
        if (path.startsWith("email/") || path.equals("code/send") || path.equals("account/login")) {
            return answerEmail(path, form);
        }
        Account account = accounts.get(form.containsKey("tempToken") ? form.get("tempToken") : form.get("token"));
        if (account == null || !account.userId.equals(form.get("userId"))) {
            return error("ERR_LOGOUT", "session expired");
        }
        if (path.equals("login/code")) {
            return account.code.equals(form.get("code")) ? new JSONObject() : error("ERR_SERVER", "wrong code");
        }
        if (path.equals("phone/code")) {
            if (!account.code.equals(form.get("code"))) {
                return error("ERR_SERVER", "wrong code");
            }
            account.verified = true;
            // The phone is confirmed; a captcha confirms the person.
            return new JSONObject().put("next", "captcha").put("data", new JSONObject()
                    .put("account", account.phone).put("userToken", form.get("token")).put("needRetry", true));
        }
        if (path.equals("phone/verify")) {
            JSONObject reply = new JSONObject().put("verified", account.verified);
            if (account.verified) {
                reply.put("securityCenterUrl", url + "security/" + account.userId);
                if (account.noticeTitle != null && Boolean.parseBoolean(form.get("notice"))) {
                    reply.put("notice", new JSONObject().put("title", account.noticeTitle).put("url", account.noticeUrl));
                }
            }
            return reply;
        }
        return error("ERR_SERVER", "no such call: " + path);
    }

    private JSONObject answerEmail(String path, Map<String, String> form) throws JSONException {
        Email email = emails.get(form.containsKey("account") ? form.get("account") : form.containsKey("email")
                ? form.get("email") : form.get("type"));
        if (path.equals("email/mobiles")) {
            org.json.JSONArray mobiles = new org.json.JSONArray();
            for (Map.Entry<String, String> mobile : email == null ? new HashMap<String, String>().entrySet()
                    : email.mobiles.entrySet()) {
                mobiles.put(new JSONObject().put("id", mobile.getValue()).put("mobile", mobile.getKey())
                        .put("number", mobile.getKey()));
            }
            return new JSONObject().put("mobiles", mobiles);
        }
        if (path.equals("code/send")) {
            if (email == null || !email.mobiles.containsKey(form.get("number"))) {
                return new JSONObject().put("sent", false).put("message", "no such mobile");
            }
            if (email.contactLabel != null) {
                return new JSONObject().put("sent", false).put("message", "too many codes").put("notice",
                        new JSONObject().put("label", email.contactLabel).put("content", email.contactContent));
            }
            email.code = lastCode = String.format("%06d", random.nextInt(1000000));
            System.out.println("[sign-in server] code " + email.code + " sent to " + form.get("number"));
            return new JSONObject().put("sent", true);
        }
        if (path.equals("email/bind")) {
            if (email == null || email.code == null || !email.code.equals(form.get("code"))
                    || form.get("password").isEmpty() || !email.mobiles.containsValue(form.get("password"))) {
                return error("ERR_SERVER", "wrong code");
            }
            return signedIn("email", form.get("userId"), form.get("email"));
        }
        boolean login = Boolean.parseBoolean(form.get("loginMode"));
        if (login ? email == null || !email.password.equals(form.get("code")) : email != null) {
            return error("ERR_SERVER", login ? "wrong account or password" : "account exists");
        }
        if (!login) {
            addEmail(form.get("account"), form.get("code"));
        }
        return signedIn(login ? "login" : "bind", form.get("userId"), form.get("account"));
    }

    private JSONObject signedIn(String tag, String userId, String account) throws JSONException {
        String token = "t" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        System.out.println("[sign-in server] " + account + " signed in (" + tag + ") for " + userId);
        return new JSONObject().put("tag", tag).put("token", token).put("account", account);
    }

    private static JSONObject error(String type, String message) throws JSONException {
        return new JSONObject().put("error", type).put("message", message);
    }

    /** A new captcha for the app, drawn larger for show type 1. */
    private byte[] drawCaptcha(String appId, int showType) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            text.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        captchas.put(appId, text.toString());
        System.out.println("[sign-in server] captcha " + text + " for " + appId);
        int scale = showType == 1 ? 2 : 1;
        BufferedImage image = new BufferedImage(120 * scale, 40 * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLUE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28 * scale));
        g.drawString(text.toString(), 10 * scale, 30 * scale);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
