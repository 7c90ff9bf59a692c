package com.fenvebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's server, which cannot be had: a small working replacement on the JDK's
 * HTTP server. It keeps everything in memory and answers each call of ObderixApi (POST, form
 * fields, JSON or text answers, HTTP status codes for errors) from what the clients stored; the
 * catalogue (statuses, categories, interests, stamps, client settings, setting defaults) comes
 * from catalogue.txt beside it. Pictures and attachments are served by GET at
 * image/type/profile/position, payload/message/type and stamp/id. Places, events, channels,
 * vouchers, the message of the day, tooltips and subscriptions have no client call that makes
 * them: tests and the start command add them with the Add and Set methods.
 */
public class ObderixServer
{
    private static final String PREFIX = "/api/";
    private HttpServer _Http;
    private int _NextId = 1000;
    private final List<String[]> _Catalogue = new ArrayList<>();
    /** Profiles by id; keys starting with "_" are never sent. */
    private final Map<String, Map<String, String>> _Profiles = new LinkedHashMap<>();
    private final Map<String, String> _Sessions = new HashMap<>();
    /** Pictures "profile/position" and attachments "message/kind". */
    private final Map<String, byte[]> _Files = new HashMap<>();
    /** Profile flags "owner/profile/type" and message flags "owner/message/type" with their values. */
    private final Map<String, String> _ProfileFlags = new LinkedHashMap<>();
    private final Map<String, String> _MessageFlags = new LinkedHashMap<>();
    /** Visits "visitor/visited" and check-ins "place/profile" with their times. */
    private final Map<String, String> _Visits = new LinkedHashMap<>();
    private final Map<String, String> _Checkins = new LinkedHashMap<>();
    /** Picture scores "rater/profile/position". */
    private final Map<String, Integer> _Scores = new LinkedHashMap<>();
    /** Messages, wall posts and comments by id, in the order they came. */
    private final TreeMap<Integer, Map<String, String>> _Messages = new TreeMap<>();
    /** Settings "profile/key", vouchers, granted vouchers "profile/voucher", tooltips, subscriptions. */
    private final Map<String, String> _Settings = new HashMap<>();
    private final Map<String, Map<String, String>> _Vouchers = new LinkedHashMap<>();
    private final Map<String, String> _Granted = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> _Tooltips = new HashMap<>();
    private final List<Map<String, String>> _Subscriptions = new ArrayList<>();
    private String _Motd = null;
    private final Map<String, String> _MotdShown = new HashMap<>();

    public static void main(String[] args) throws Exception
    {
        String url = new ObderixServer().Start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Replacement server at " + url);
    }

    /** Starts listening on the port (0 = any free one) and answers the base URL of the API. */
    public String Start(int port) throws Exception
    {
        try(BufferedReader in = new BufferedReader(new InputStreamReader(
                ObderixServer.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8)))
        {
            for(String line; (line = in.readLine()) != null; )
                if(!line.startsWith("#") && !line.isEmpty()) _Catalogue.add(line.split("\t", -1));
        }
        _Http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _Http.createContext(PREFIX, this::Handle);
        _Http.setExecutor(Executors.newCachedThreadPool());
        _Http.start();
        return "http://localhost:" + _Http.getAddress().getPort() + PREFIX;
    }

    public void Stop()
    {
        _Http.stop(0);
    }

    /* What no client call makes */

    /** A place ("poi"; category 5 or 10 = event, birthday = its start), channel or user; fields as name, value pairs. */
    public synchronized String AddProfile(String type, String... fields)
    {
        Map<String, String> p = NewProfile(type);
        for(int i = 0; i + 1 < fields.length; i += 2) p.put(fields[i], fields[i + 1]);
        return p.get("identifier");
    }

    /** A voucher of a place, granted to whoever checks in there. */
    public synchronized String AddVoucher(String placeId, String description, String validThru)
    {
        String id = String.valueOf(_NextId++);
        _Vouchers.put(id, Record("voucherIdentifier", id, "poi", placeId, "voucherDescription", description,
                "voucherValidFrom", Now(), "voucherValidThru", validThru, "voucherImage", ""));
        return id;
    }

    public synchronized void SetMotd(String url)
    {
        _Motd = url;
        _MotdShown.clear();
    }

    public synchronized void AddTooltip(String controlName, String url, boolean transparent)
    {
        _Tooltips.put(controlName, Record("ITooltip", controlName, "Url", url, "Transparency", String.valueOf(transparent)));
    }

    /** Records an active subscription (a purchase) to the product: prime, stamps or a channel's id; only tests call this. */
    public synchronized void AddSubscription(String profileId, String productId, String type, String validThru)
    {
        _Subscriptions.add(Record("profile", profileId, "Name", productId, "SubscribedTo", productId, "Type", type, "ValidThru", validThru));
    }

    /* HTTP */

    private static class Reply
    {
        int Code;
        byte[] Body;

        Reply(int code, String text)
        {
            Code = code;
            Body = text.getBytes(StandardCharsets.UTF_8);
        }

        Reply(byte[] data)
        {
            Code = data == null ? 404 : 200;
            Body = data == null ? new byte[0] : data;
        }
    }

    private static Reply Status(int code)
    {
        return new Reply(code, String.valueOf(code));
    }

    private static Reply Ok(String text)
    {
        return new Reply(200, text);
    }

    private static Reply Json(Object value)
    {
        return new Reply(200, ToJson(value));
    }

    private void Handle(HttpExchange exchange)
    {
        Reply reply;
        try
        {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            if(exchange.getRequestMethod().equals("GET"))
            {
                synchronized(this) { reply = Get(path.split("/")); }
            }
            else
            {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for(String pair : body.split("&"))
                {
                    int eq = pair.indexOf('=');
                    if(eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                synchronized(this) { reply = Call(path, form, _Sessions.get(form.get("session"))); }
            }
        }
        catch(Exception ex)
        {
            // A call missing a parameter it needs, or with one out of form.
            reply = Status(400);
        }
        try
        {
            exchange.sendResponseHeaders(reply.Code, reply.Body.length == 0 ? -1 : reply.Body.length);
            try(OutputStream out = exchange.getResponseBody()) { out.write(reply.Body); }
        }
        catch(Exception ex)
        {
            exchange.close();
        }
    }

    private Reply Get(String[] path) throws Exception
    {
        if(path.length == 4 && path[0].equals("image"))
            return new Reply(_Files.get(path[2] + "/" + path[3]));
        if(path.length == 3 && path[0].equals("payload"))
            return new Reply(_Files.get(path[1] + "/" + (path[2].startsWith("image") ? "image" : path[2])));
        if(path.length == 2 && path[0].equals("stamp"))
        {
            String[] s = Catalogue("stamp").filter(c -> c[1].equals(path[1])).findFirst().orElse(null);
            if(s != null)
            {
                // A stamp's picture: one disc in its colour.
                BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(Integer.parseInt(s[3], 16)));
                g.fillOval(4, 4, 88, 88);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return new Reply(png.toByteArray());
            }
        }
        return Status(404);
    }

    private Reply Call(String method, Map<String, String> f, String me)
    {
        switch(method)
        {
            case "SessionInit": return SessionInit(f);
            case "SessionInit_Facebook":
                return Login(Find(p -> f.get("facebookUserId").equals(p.get("_facebook"))));
            case "PostNewDemoProfile": case "PostNewProfile": return NewAccount(f);
            case "PostPasswordReset":
                // No mail leaves this replacement: it only answers whether an account has the address.
                return Status(Find(p -> f.get("email").equalsIgnoreCase(p.get("_email"))) != null ? 200 : 421);
        }
        if(me == null) return Status(401);
        Map<String, String> my = _Profiles.get(me);
        my.put("lastactivity", Now());
        switch(method)
        {
            case "PostProfileImage":
                _Files.put(me + "/" + f.get("position"), Base64.getDecoder().decode(f.get("data")));
                my.put("_pictures", Csv(Stream.concat(Stream.of(my.get("_pictures").split(",")), Stream.of(f.get("position")))
                        .filter(s -> !s.isEmpty()).distinct().sorted()));
                my.put("_version", String.valueOf(Integer.parseInt(my.get("_version")) + 1));
                return Status(200);
            case "PostCustomerProperty": return SetProperty(my, f.get("name"), f.getOrDefault("value", ""));
            case "ExtendedProfile": case "Profile":
                return Json(Views((f.containsKey("ids") ? Stream.of(f.get("ids").split(",")) : Stream.of(me))
                        .map(_Profiles::get).filter(p -> p != null), me));
            case "ProximityProfiles": return Proximity(f, me, my);
            case "Recommendations":
                return Json(Views(Others(me, f.get("kind").equals("poi") ? "poi" : "user")
                        .filter(p -> !Flagged(me, p.get("identifier"), "follow"))
                        .sorted(Comparator.comparingInt((Map<String, String> p) -> -Count(p.get("identifier"), "follow")))
                        .limit(f.get("kind").equals("poi") ? 3 : 7), me));
            case "GetLatestProfiles":
            {
                // Newest first, without the ones I rated; RankMe rates their main picture.
                int min = Integer.parseInt(f.get("minAge")), max = Integer.parseInt(f.get("maxAge"));
                List<Map<String, String>> views = Views(Page(Others(me, "user")
                        .filter(p -> _Scores.keySet().stream().noneMatch(k -> k.startsWith(me + "/" + p.get("identifier") + "/")))
                        .filter(p -> (min < 0 || Num(p.get("age")) >= min) && (max < 0 || Num(p.get("age")) <= max))
                        .sorted(Comparator.comparingInt((Map<String, String> p) -> -Num(p.get("identifier")))), f), me);
                views.forEach(v -> v.put("RankMe_Position", "0"));
                return Json(views);
            }
            case "PostNewPoi":
            {
                if(f.get("nickname").trim().isEmpty()) return Status(400);
                if(Catalogue("category").noneMatch(c -> c[1].equals(f.get("categoryId")) && c[3].equals("poi"))) return Status(404);
                Map<String, String> p = NewProfile("poi");
                p.put("nickname", f.get("nickname").trim());
                p.put("category_id", f.get("categoryId"));
                p.put("street", f.getOrDefault("street", ""));
                p.put("city", f.getOrDefault("city", ""));
                p.put("geo_lat", f.get("lat"));
                p.put("geo_lng", f.get("lng"));
                if(!f.getOrDefault("birthday", "").isEmpty()) p.put("birthday", f.get("birthday"));
                return new Reply(201, p.get("identifier"));
            }
            case "PublicChannels":
                return Json(Views(Page(Others(me, "channel").filter(p -> !f.containsKey("type") || f.get("type").equals(p.get("category_id"))), f), me));
            case "GetCustomerOnlineStatuses":
                return Json(Map.of("statuses", Stream.of(f.get("ids").split(",")).map(_Profiles::get).filter(p -> p != null)
                        .map(p -> Record("identifier", p.get("identifier"), "city", p.get("city"), "lastactivity", p.get("lastactivity"),
                                "geo_lat", p.get("geo_lat"), "geo_lng", p.get("geo_lng"), "status", p.get("status_id")))
                        .collect(Collectors.toList())));
            case "GetProfileAuthenticityStatus":
            {
                String id = f.get("profileId");
                return Json(Record("FirstLevel", String.valueOf(Count(id, "known")), "SecondLevel", String.valueOf(
                        _ProfileFlags.keySet().stream().filter(k -> k.endsWith("/" + id + "/known"))
                                .filter(k -> Count(k.split("/")[0], "known") > 0).count())));
            }
            case "PostRankMeScore":
                _Scores.put(me + "/" + f.get("profileId") + "/" + f.getOrDefault("position", "0"), Integer.parseInt(f.get("score")));
                return Status(200);
            case "GetProfilePicsRanking": case "GetLatestProfilePics": case "ProximityGalleries":
                return Json(Page(Pictures(method, me, my), f));
            case "GetCheckins":
                return Json(Page(_Checkins.keySet().stream().filter(k -> k.startsWith(f.get("profileId") + "/"))
                        .map(k -> Record("ICustomer", k.split("/")[1])), f));
            case "GetPublicCheckins":
                return Json(_Checkins.keySet().stream().map(k -> _Profiles.get(k.split("/")[0]))
                        .filter(place -> Matches(place, f.get("search")))
                        .map(place -> Record("locationId", place.get("identifier"), "geo_lat", place.get("geo_lat"), "geo_lng", place.get("geo_lng")))
                        .distinct().collect(Collectors.toList()));
            case "GetMessageFlagProfiles":
                return Json(_MessageFlags.keySet().stream().filter(k -> k.endsWith("/" + f.get("messageId") + "/" + f.get("flagType")))
                        .map(k -> Record("profile_id", k.split("/")[0])).collect(Collectors.toList()));
            case "FlagProfile":
                if(!_Profiles.containsKey(f.get("profileId"))) return Status(404);
                _ProfileFlags.put(me + "/" + f.get("profileId") + "/" + f.get("flagType"), f.getOrDefault("value", ""));
                return Status(200);
            case "DeleteFlagProfile":
                _ProfileFlags.remove(me + "/" + f.get("profileId") + "/" + f.get("flagType"));
                return Status(200);
            case "FlagMessage":
                if(!_Messages.containsKey(Num(f.get("messageId")))) return Status(404);
                _MessageFlags.put(me + "/" + f.get("messageId") + "/" + f.get("flagType"), f.getOrDefault("text", f.getOrDefault("value", "")));
                return Status(200);
            case "DeleteFlagMessage":
                _MessageFlags.remove(me + "/" + f.get("messageId") + "/" + f.get("flagType"));
                return Status(200);
            case "PostVisitors":
                if(!_Profiles.containsKey(f.get("profileId")) || f.get("profileId").equals(me)) return Status(404);
                _Visits.remove(me + "/" + f.get("profileId"));
                _Visits.put(me + "/" + f.get("profileId"), Now());
                return Status(200);
            case "DeleteVisitors":
                _Visits.keySet().removeIf(k -> k.endsWith("/" + me));
                return Status(200);
            case "CurrentPosition":
                my.put("geo_lat", f.get("lat"));
                my.put("geo_lng", f.get("lng"));
                if(!f.getOrDefault("city", "").isEmpty()) my.put("city", f.get("city"));
                my.put("street", f.getOrDefault("street", ""));
                return Status(200);
            case "CheckLocation":
            {
                String place = f.get("profileId");
                if(!_Profiles.containsKey(place)) return Status(404);
                if(!f.get("action").equals("checkin"))
                {
                    _Checkins.remove(place + "/" + me);
                    return Ok("0");
                }
                _Checkins.put(place + "/" + me, f.getOrDefault("time", Now()));
                List<String> vouchers = _Vouchers.values().stream().filter(v -> v.get("poi").equals(place))
                        .map(v -> v.get("voucherIdentifier")).collect(Collectors.toList());
                vouchers.forEach(v -> _Granted.putIfAbsent(me + "/" + v, ""));
                return Ok(vouchers.isEmpty() ? "2" : "1");
            }
            case "GetStatus":
                return Json(Catalogue("status").map(s -> Record("StatusId", s[1], "StatusName", s[2])).collect(Collectors.toList()));
            case "SetStatus":
                if(Catalogue("status").noneMatch(s -> s[1].equals(f.get("statusId"))) && !f.get("statusId").equals("0")) return Status(404);
                my.put("status_id", f.get("statusId"));
                return Status(200);
            case "GetSettings":
            {
                Map<String, String> settings = new LinkedHashMap<>();
                Catalogue("setting").forEach(s -> settings.put(s[1], _Settings.getOrDefault(me + "/" + s[1], s[2])));
                return Json(settings);
            }
            case "PostSettings":
            {
                String value = f.getOrDefault("value", "");
                _Settings.put(me + "/" + f.get("key"), value.equals("1") ? "true" : value.equals("0") ? "false" : value);
                return Status(200);
            }
            case "PushBlackout":
                _Settings.put(me + "/settingPushBlackoutStart", f.get("start"));
                _Settings.put(me + "/settingPushBlackoutStop", f.get("end"));
                return Status(200);
            case "GetClientSettings":
            {
                Map<String, Object> settings = new LinkedHashMap<>();
                Catalogue("client").forEach(s -> settings.put(s[1], s[2]));
                settings.put("ActiveSubscriptions", _Subscriptions.stream()
                        .filter(s -> s.get("profile").equals(me) && s.get("ValidThru").compareTo(Now()) > 0).collect(Collectors.toList()));
                return Json(settings);
            }
            case "StoreInfo":
            {
                Map<String, String> store = new LinkedHashMap<>();
                Catalogue("store").forEach(s -> store.put(s[1], s[2]));
                return Json(store);
            }
            case "GetInterests":
                return Json(Catalogue("interest").map(s -> Record("identifier", s[1], "InterestId", s[1], "Name", s[2], "Group", s[3],
                        "RadioGroup", s[4], "GroupSortOrder", s[5], "SearchEnabled", String.valueOf(s[6].equals("Y")))).collect(Collectors.toList()));
            case "GetStamps":
                return Json(Catalogue("stamp").map(s -> Record("StampId", s[1], "Name", s[2])).collect(Collectors.toList()));
            case "GetCategories":
                return Json(Catalogue("category").filter(s -> !f.containsKey("type") || s[3].equals(f.get("type")))
                        .map(s -> Record("identifier", s[1], "name", s[2])).collect(Collectors.toList()));
            case "PublicWallMessages": return Wall(f, me, my);
            case "PublicWallComments":
                return Json(_Messages.values().stream()
                        .filter(m -> m.get("i_parent").equals(f.get("postId")) && !m.get("deleted").equals("true"))
                        .filter(m -> !f.containsKey("offsetId") || Num(m.get("identifier")) > Num(f.get("offsetId")))
                        .limit(Num(f.get("limit"))).map(m -> Message(m, me)).collect(Collectors.toList()));
            case "PublicWallMessagesRefresh":
                return Json(Stream.of(f.get("ids").split(",")).map(id -> _Messages.get(Num(id))).filter(m -> m != null)
                        .map(m -> Message(m, me)).collect(Collectors.toList()));
            case "DeleteMessage": case "DeleteMessages":
                Stream.of(f.getOrDefault("messageId", f.getOrDefault("ids", "")).split(",")).map(id -> _Messages.get(Num(id)))
                        .filter(m -> m != null).forEach(m -> {
                            if(m.get("is_public").equals("true") && m.get("sender_id").equals(me)) m.put("deleted", "true");
                            else if(m.get("sender_id").equals(me) || m.get("recipient_id").equals(me)) m.put("_hidden", m.get("_hidden") + "," + me);
                        });
                return Status(200);
            case "SendMessage": return Send(f, me, my);
            case "MessagesFullIds":
            {
                List<String> ids = Chat(me).map(m -> m.get("identifier")).collect(Collectors.toList());
                int offset = Num(f.get("offset"));
                String page = Csv(ids.stream().skip(offset).limit(100));
                return Ok(offset == 0 ? ids.size() + ";" + page : page);
            }
            case "MessagesFull":
                return Json(Chat(me).filter(m -> f.containsKey("ids") ? ("," + f.get("ids") + ",").contains("," + m.get("identifier") + ",")
                        : !f.containsKey("sinceId") || Num(m.get("identifier")) > Num(f.get("sinceId")))
                        .map(m -> Message(m, me)).collect(Collectors.toList()));
            case "MessageStatus":
                return Json(Stream.of(f.get("ids").split(",")).map(id -> _Messages.get(Num(id)))
                        .filter(m -> m != null && m.get("sender_id").equals(me))
                        .map(m -> Record("Message_id", m.get("identifier"), "Status", m.get("_read").isEmpty() ? "1" : "3",
                                "ReceivedByServer", m.get("created_at"), "ReceivedByClient", m.get("_read"), "ReceivedByUser", m.get("_read")))
                        .collect(Collectors.toList()));
            case "PostMessageReceived":
            {
                Map<String, String> m = _Messages.get(Num(f.get("messageId")));
                if(m == null || !m.get("recipient_id").equals(me)) return Status(404);
                if(m.get("_read").isEmpty()) m.put("_read", Now());
                return Status(200);
            }
            case "GetMessageAttachment":
            {
                Map<String, String> m = _Messages.get(Num(f.get("messageId")));
                if(m == null || !(m.get("is_public").equals("true") || m.get("sender_id").equals(me) || m.get("recipient_id").equals(me)))
                    return Status(404);
                // A video is streamed from where GET serves it.
                if(f.get("kind").equals("vstream") && _Files.containsKey(m.get("identifier") + "/video"))
                    return Ok("http://localhost:" + _Http.getAddress().getPort() + PREFIX + "payload/" + m.get("identifier") + "/video");
                return new Reply(_Files.get(m.get("identifier") + "/" + f.get("kind")));
            }
            case "GetVouchers":
                return Json(Page(_Granted.keySet().stream().filter(k -> k.startsWith(me + "/")).map(k -> _Vouchers.get(k.split("/")[1]))
                        .filter(v -> v.get("voucherValidThru").compareTo(Now()) > 0).map(v -> {
                            Map<String, String> place = _Profiles.get(v.get("poi")), voucher = new LinkedHashMap<>(v);
                            voucher.put("identifier", v.get("voucherIdentifier"));
                            voucher.put("nickname", place.get("nickname"));
                            voucher.put("geo_lat", place.get("geo_lat"));
                            voucher.put("geo_lng", place.get("geo_lng"));
                            return voucher;
                        }), f));
            case "FlagVoucher":
                if(!_Granted.containsKey(me + "/" + f.get("voucherIdentifier"))) return Status(404);
                _Granted.put(me + "/" + f.get("voucherIdentifier"), Now());
                return Status(200);
            case "GetTooltip":
                return _Tooltips.containsKey(f.get("controlName")) ? Json(_Tooltips.get(f.get("controlName"))) : Status(404);
            case "GetMotd":
            {
                // Once a day for each profile.
                String today = Now().substring(0, 10);
                if(_Motd == null || today.equals(_MotdShown.get(me))) return Status(404);
                _MotdShown.put(me, today);
                return Ok(_Motd);
            }
        }
        // GetLogKey too: the remote log service is not replaced.
        return Status(404);
    }

    /* Accounts */

    private Reply SessionInit(Map<String, String> f)
    {
        if(f.containsKey("guid")) return Login(Find(p -> f.get("guid").equals(p.get("_guid"))));
        Map<String, String> p = Find(q -> f.get("email").equalsIgnoreCase(q.get("_email")));
        return p != null && p.get("_password").equals(f.get("password")) ? Login(p) : Status(421);
    }

    private Reply Login(Map<String, String> p)
    {
        if(p == null) return Status(404);
        String token = UUID.randomUUID().toString();
        _Sessions.put(token, p.get("identifier"));
        p.put("lastactivity", Now());
        return Ok(token);
    }

    private Reply NewAccount(Map<String, String> f)
    {
        String nick = f.getOrDefault("nickname", ""), email = f.get("email");
        int refused = NickRefused(nick, null);
        if(refused != 0) return Status(refused);
        if(email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Status(416);
        if(email != null && Find(p -> email.equalsIgnoreCase(p.get("_email"))) != null) return Status(415);
        Map<String, String> p = NewProfile("user");
        p.put("nickname", nick);
        p.put("city", f.getOrDefault("city", ""));
        p.put("country", f.getOrDefault("country", ""));
        p.put("gender", f.getOrDefault("gender", ""));
        p.put("geo_lat", f.getOrDefault("lat", "0"));
        p.put("geo_lng", f.getOrDefault("lng", "0"));
        p.put("_guid", f.getOrDefault("guid", ""));
        if(email != null)
        {
            p.put("_email", email);
            p.put("emailConfirmed", "true");
            p.put("_facebook", f.getOrDefault("facebookId", ""));
        }
        Reply reply = Login(p);
        reply.Code = 201;
        return reply;
    }

    private Reply SetProperty(Map<String, String> my, String name, String value)
    {
        if(name.equals("password") || name.equals("email"))
        {
            if(name.equals("email") && Find(p -> value.equalsIgnoreCase(p.get("_email")) && p != my) != null) return Status(415);
            my.put("_" + name, value);
            if(name.equals("email")) my.put("emailConfirmed", "true");
            return Status(200);
        }
        if(name.startsWith("_") || name.equals("identifier")) return Status(400);
        int refused = name.equals("nickname") ? NickRefused(value, my) : 0;
        if(refused != 0) return Status(refused);
        my.put(name, value);
        return Status(200);
    }

    /** 414 for an invalid nick, 409 for one that another profile than mine holds, else 0. */
    private int NickRefused(String nick, Map<String, String> my)
    {
        if(!nick.matches("[a-zA-Z0-9\\-._*]{3,50}")) return 414;
        return Find(p -> nick.equalsIgnoreCase(p.get("nickname")) && p != my) != null ? 409 : 0;
    }

    private Map<String, String> NewProfile(String type)
    {
        String id = String.valueOf(_NextId++);
        Map<String, String> p = Record("identifier", id, "customer_type", type, "nickname", "", "category_id", "0",
                "premiumLevel", "0", "gender", "", "age", "0", "height", "0", "weight", "0", "city", "", "street", "",
                "geo_lat", "0", "geo_lng", "0", "birthday", "0001-01-01T00:00:00", "created", Now(),
                "created_timestamp", String.valueOf(System.currentTimeMillis() / 1000), "lastactivity", Now(),
                "status_id", "0", "emailConfirmed", "false", "deleted", "false", "interests", "",
                "_pictures", "", "_version", "0", "_password", "");
        _Profiles.put(id, p);
        return p;
    }

    /* Profiles */

    private Map<String, String> Find(Predicate<Map<String, String>> test)
    {
        return _Profiles.values().stream().filter(test).findFirst().orElse(null);
    }

    private Stream<Map<String, String>> Others(String me, String type)
    {
        return _Profiles.values().stream().filter(p -> p.get("customer_type").equals(type) && !p.get("identifier").equals(me)
                && p.get("deleted").equals("false"));
    }

    private boolean Flagged(String owner, String profile, String type)
    {
        return _ProfileFlags.containsKey(owner + "/" + profile + "/" + type);
    }

    private int Count(String profile, String type)
    {
        return (int)_ProfileFlags.keySet().stream().filter(k -> k.endsWith("/" + profile + "/" + type)).count();
    }

    private static boolean Matches(Map<String, String> p, String search)
    {
        if(search == null || search.isEmpty()) return true;
        String s = search.toLowerCase();
        return p.get("nickname").toLowerCase().contains(s) || p.get("city").toLowerCase().contains(s) || p.get("category_id").equals(search);
    }

    private boolean IsEvent(Map<String, String> p)
    {
        return p.get("category_id").equals("5") || p.get("category_id").equals("10");
    }

    private Reply Proximity(Map<String, String> f, String me, Map<String, String> my)
    {
        String type = f.get("type");
        double lat = Dbl(f.getOrDefault("lat", my.get("geo_lat"))), lng = Dbl(f.getOrDefault("lng", my.get("geo_lng")));
        Stream<Map<String, String>> list;
        Comparator<Map<String, String>> order = Comparator.comparingDouble(p -> Distance(p, lat, lng));
        Map<String, String> lastVisited = new HashMap<>();
        switch(type)
        {
            case "visitors": case "visits":
            {
                boolean visitors = type.equals("visitors");
                List<String> keys = new ArrayList<>(_Visits.keySet());
                Collections.reverse(keys);
                list = keys.stream().filter(k -> visitors ? k.endsWith("/" + me) : k.startsWith(me + "/")).map(k -> {
                    String other = k.split("/")[visitors ? 0 : 1];
                    lastVisited.put(other, _Visits.get(k));
                    return _Profiles.get(other);
                });
                order = null;
                break;
            }
            case "follow":
            {
                String of = f.getOrDefault("param", me);
                list = _Profiles.values().stream().filter(p -> Flagged(p.get("identifier"), of, "follow"));
                break;
            }
            case "blocked": list = _Profiles.values().stream().filter(p -> Flagged(me, p.get("identifier"), "block")); break;
            case "matching":
                list = Others(me, "user").filter(p -> Flagged(me, p.get("identifier"), "matching") && Flagged(p.get("identifier"), me, "matching"));
                break;
            case "poi":
                list = Others(me, "poi").filter(p -> !IsEvent(p) && (!f.containsKey("category") || f.get("category").equals(p.get("category_id"))));
                break;
            case "events": case "specials":
                list = Others(me, "poi").filter(p -> IsEvent(p) && p.get("birthday").compareTo(Now().substring(0, 10)) >= 0
                        && (type.equals("events") || Num(p.get("premiumLevel")) > 0));
                break;
            case "offers":
                list = Others(me, "poi").filter(p -> _Vouchers.values().stream().anyMatch(v -> v.get("poi").equals(p.get("identifier"))));
                break;
            case "channels": list = Others(me, "channel"); break;
            default: list = Others(me, "user").filter(p -> UserFilter(p, f, me));
        }
        list = list.filter(p -> Matches(p, f.get("search")));
        if(order != null && !f.getOrDefault("nosort", "false").equals("true")) list = list.sorted(order);
        List<Map<String, String>> views = Views(Page(list, f), me);
        views.forEach(v -> {
            if(lastVisited.containsKey(v.get("identifier"))) v.put("last_visited", lastVisited.get(v.get("identifier")));
        });
        return Json(views);
    }

    /** The community filter of ObderixApi.ProximityProfiles: filter, onlyonline and filter_<key>. */
    private boolean UserFilter(Map<String, String> p, Map<String, String> f, String me)
    {
        String id = p.get("identifier"), filter = f.getOrDefault("filter", "all");
        long idle = (System.currentTimeMillis() - Time(p.get("lastactivity"))) / 60000;
        if(f.getOrDefault("onlyonline", "N").equals("Y") || f.getOrDefault("filter_onlyonline", "N").equals("Y") || filter.equals("online"))
            if(idle > 1440) return false;
        if(f.getOrDefault("filter_nowonline", "N").equals("Y") && idle > 10) return false;
        if(filter.equals("new") && System.currentTimeMillis() - Time(p.get("created")) > 7 * 86400000L) return false;
        if((filter.equals("follow") || filter.equals("flags")) && !Flagged(me, id, "follow")) return false;
        if(filter.equals("followers") && !Flagged(id, me, "follow")) return false;
        if(filter.equals("matching") && !(Flagged(me, id, "matching") && Flagged(id, me, "matching"))) return false;
        if(!filter.equals("custom")) return true;
        for(String range : new String[] { "age", "weight", "height" })
            if(Num(p.get(range)) < Num(f.getOrDefault("filter_" + range + "_from", "0"))
                    || f.containsKey("filter_" + range + "_to") && Num(p.get(range)) > Num(f.get("filter_" + range + "_to"))) return false;
        return Matches(p, f.get("filter_nick"))
                && (!f.containsKey("filter_gender") || f.get("filter_gender").equals(p.get("gender")))
                && (!f.containsKey("filter_status") || f.get("filter_status").equals(p.get("status_id")))
                && (!f.getOrDefault("filter_onlywithpic", "N").equals("Y") || !p.get("_pictures").isEmpty())
                && (!f.containsKey("filter_interests") || Stream.of(f.get("filter_interests").split(","))
                        .anyMatch(i -> ("," + p.get("interests") + ",").contains("," + i + ",")));
    }

    private List<Map<String, String>> Pictures(String method, String me, Map<String, String> my)
    {
        List<Map<String, String>> pictures = new ArrayList<>();
        _Profiles.values().stream().filter(p -> !p.get("identifier").equals(me) && p.get("deleted").equals("false"))
                .forEach(p -> Stream.of(p.get("_pictures").split(",")).filter(s -> !s.isEmpty()).forEach(pos -> {
                    String key = "/" + p.get("identifier") + "/" + pos;
                    if(!method.equals("GetLatestProfilePics") || !_Scores.containsKey(me + key))
                        pictures.add(Record("ICustomer", p.get("identifier"), "Position", pos, "Score", String.valueOf(
                                _Scores.entrySet().stream().filter(e -> e.getKey().endsWith(key)).mapToInt(Map.Entry::getValue).sum())));
                }));
        if(method.equals("GetProfilePicsRanking"))
            pictures.sort(Comparator.comparingInt(p -> -Num(p.get("Score"))));
        else if(method.equals("GetLatestProfilePics"))
            Collections.reverse(pictures);
        else
        {
            double lat = Dbl(my.get("geo_lat")), lng = Dbl(my.get("geo_lng"));
            pictures.sort(Comparator.comparingDouble(p -> Distance(_Profiles.get(p.get("ICustomer")), lat, lng)));
        }
        return pictures;
    }

    /** Offset/limit (or page/limit) paging. */
    private static <T> List<T> Page(Stream<T> items, Map<String, String> f)
    {
        int limit = f.containsKey("limit") ? Num(f.get("limit")) : 50;
        int offset = f.containsKey("page") ? Num(f.get("page")) * limit : Num(f.getOrDefault("offset", "0"));
        return items.skip(offset).limit(limit).collect(Collectors.toList());
    }

    private static <T> List<T> Page(List<T> items, Map<String, String> f)
    {
        return Page(items.stream(), f);
    }

    private List<Map<String, String>> Views(Stream<Map<String, String>> profiles, String me)
    {
        return Views(profiles.collect(Collectors.toList()), me);
    }

    /** A profile as the viewer sees it: stored fields and what follows from flags, visits and check-ins. */
    private List<Map<String, String>> Views(List<Map<String, String>> profiles, String me)
    {
        Map<String, String> my = _Profiles.get(me);
        List<Map<String, String>> views = new ArrayList<>();
        for(Map<String, String> p : profiles)
        {
            String id = p.get("identifier");
            Map<String, String> v = new LinkedHashMap<>();
            p.forEach((k, value) -> { if(!k.startsWith("_")) v.put(k, value); });
            v.put("payload", Stream.of(p.get("_pictures").split(",")).filter(s -> !s.isEmpty())
                    .map(pos -> "imagefull," + pos + "," + p.get("_version") + ";").collect(Collectors.joining()));
            // Names of my flags on the profile, "name:value" for a value other than "" or "1" (CommonBase.GetFlags).
            v.put("flagstatus", Csv(_ProfileFlags.entrySet().stream().filter(e -> e.getKey().startsWith(me + "/" + id + "/"))
                    .map(e -> e.getKey().split("/")[2] + (e.getValue().isEmpty() || e.getValue().equals("1") ? "" : ":" + e.getValue()))));
            v.put("matching", !Flagged(me, id, "matching") ? "0" : Flagged(id, me, "matching") ? "9" : "5");
            v.put("followCount", String.valueOf(Count(id, "follow")));
            v.put("profileauthenticitylevel", String.valueOf(Count(id, "known")));
            v.put("avg_top_rating", String.valueOf(_ProfileFlags.entrySet().stream().filter(e -> e.getKey().endsWith("/" + id + "/top"))
                    .mapToDouble(e -> Dbl(e.getValue())).filter(d -> d > 0).average().orElse(0)));
            v.put("activityCount", String.valueOf(_Messages.values().stream()
                    .filter(m -> m.get("sender_id").equals(id) && m.get("is_public").equals("true")).count()));
            v.put("checkedInUsers", Csv(_Checkins.keySet().stream().filter(k -> k.startsWith(id + "/")).map(k -> k.split("/")[1])));
            v.put("last_visited", _Visits.getOrDefault(id + "/" + me, "0001-01-01T00:00:00Z"));
            v.put("status_name", Catalogue("status").filter(s -> s[1].equals(p.get("status_id"))).map(s -> s[2]).findFirst().orElse(""));
            v.put("status", p.get("status_id"));
            double lat = Dbl(my.get("geo_lat")), lng = Dbl(my.get("geo_lng"));
            if(lat != 0 && Dbl(p.get("geo_lat")) != 0) v.put("distance", String.valueOf((int)Distance(p, lat, lng)));
            views.add(v);
        }
        return views;
    }

    private static double Distance(Map<String, String> p, double lat, double lng)
    {
        double lat2 = Math.toRadians(Dbl(p.get("geo_lat"))), lat1 = Math.toRadians(lat);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(Dbl(p.get("geo_lng")) - lng) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /* Messages and the wall */

    private Reply Send(Map<String, String> f, String me, Map<String, String> my)
    {
        String recipient = f.getOrDefault("RecipientId", ""), parent = f.getOrDefault("CommentForMessage", "");
        if(!f.containsKey("Text") && !f.containsKey("Image") && !f.containsKey("Audio") && !f.containsKey("Video")) return Status(400);
        // A retried send answers the message it already made.
        for(Map<String, String> m : _Messages.values())
            if(m.get("sender_id").equals(me) && !f.getOrDefault("Guid", "").isEmpty() && m.get("guid").equals(f.get("Guid")))
                return new Reply(201, m.get("identifier"));
        if(!recipient.isEmpty() && (!_Profiles.containsKey(recipient))) return Status(404);
        if(!recipient.isEmpty() && Flagged(recipient, me, "block")) return Status(403);
        if(!parent.isEmpty() && (!_Messages.containsKey(Num(parent)) || !_Messages.get(Num(parent)).get("is_public").equals("true"))) return Status(404);
        int id = _NextId++;
        List<String> kinds = new ArrayList<>();
        if(!f.getOrDefault("Text", "").isEmpty()) kinds.add("text");
        for(String kind : new String[] { "Image", "Audio", "Video" })
        {
            if(!f.containsKey(kind)) continue;
            _Files.put(id + "/" + kind.toLowerCase(), Base64.getDecoder().decode(f.get(kind)));
            kinds.add(kind.toLowerCase());
        }
        _Messages.put(id, Record("identifier", String.valueOf(id), "sender_id", me, "recipient_id", recipient,
                "is_public", String.valueOf(recipient.isEmpty()), "i_parent", parent,
                "message_type", !recipient.isEmpty() ? "message" : parent.isEmpty() ? "userposting" : "comment",
                "textPayload", f.getOrDefault("Text", ""), "payload", String.join(";", kinds), "created_at", Now(),
                "geo_lat", f.getOrDefault("GeoLat", ""), "geo_lng", f.getOrDefault("GeoLng", ""), "city", f.getOrDefault("City", ""),
                "street", f.getOrDefault("Street", ""), "location", f.getOrDefault("Location", ""), "guid", f.getOrDefault("Guid", ""),
                "stampId", f.getOrDefault("StampId", ""), "woizz_type_id", f.getOrDefault("WoizzTypeId", "0"),
                "expiration_date", f.getOrDefault("Expiration", ""), "duration", f.getOrDefault("Duration", ""),
                "additionalinfo", f.getOrDefault("AdditionalInfo", ""), "deleted", "false", "_read", "", "_hidden", ""));
        return new Reply(201, String.valueOf(id));
    }

    /** My private messages, oldest first. */
    private Stream<Map<String, String>> Chat(String me)
    {
        return _Messages.values().stream().filter(m -> (m.get("sender_id").equals(me) || m.get("recipient_id").equals(me))
                && m.get("is_public").equals("false") && !("," + m.get("_hidden") + ",").contains("," + me + ","));
    }

    private Reply Wall(Map<String, String> f, String me, Map<String, String> my)
    {
        boolean local = f.getOrDefault("local", "false").equals("true") || f.getOrDefault("kind", "").equals("local");
        Stream<Map<String, String>> posts = _Messages.descendingMap().values().stream()
                .filter(m -> m.get("is_public").equals("true") && m.get("i_parent").isEmpty() && !m.get("deleted").equals("true"));
        if(f.containsKey("messageId")) posts = posts.filter(m -> m.get("identifier").equals(f.get("messageId")));
        if(f.containsKey("profileId")) posts = posts.filter(m -> m.get("sender_id").equals(f.get("profileId")));
        if(f.getOrDefault("my", "false").equals("true")) posts = posts.filter(m -> m.get("sender_id").equals(me));
        if(f.getOrDefault("follow", "false").equals("true")) posts = posts.filter(m -> Flagged(me, m.get("sender_id"), "follow"));
        if(local) posts = posts.filter(m -> Distance(_Profiles.get(m.get("sender_id")), Dbl(my.get("geo_lat")), Dbl(my.get("geo_lng"))) < 50000);
        if(f.containsKey("topId")) posts = posts.filter(m -> Num(m.get("identifier")) > Num(f.get("topId")));
        if(f.containsKey("offsetId")) posts = posts.filter(m -> Num(m.get("identifier")) < Num(f.get("offsetId")));
        if(f.getOrDefault("highlights", "false").equals("true"))
            posts = posts.filter(m -> Likes(m) > 0).sorted(Comparator.comparingLong(m -> -Likes(m)));
        return Json(posts.limit(Num(f.get("limit"))).map(m -> Message(m, me)).collect(Collectors.toList()));
    }

    private long Likes(Map<String, String> m)
    {
        return _MessageFlags.keySet().stream().filter(k -> k.endsWith("/" + m.get("identifier") + "/top")).count();
    }

    /** A message, post or comment as the viewer gets it. */
    private Map<String, Object> Message(Map<String, String> m, String me)
    {
        String id = m.get("identifier"), sender = m.get("sender_id");
        Map<String, Object> v = new LinkedHashMap<>();
        m.forEach((k, value) -> { if(!k.startsWith("_")) v.put(k, value); });
        Map<String, String> profile = Views(List.of(_Profiles.get(sender)), me).get(0);
        v.put("sender_name", profile.get("nickname"));
        v.put("nickname", profile.get("nickname"));
        v.put("sender_payload", profile.get("payload"));
        v.put("publicUser", sender);
        v.put("i_customerstatus", profile.get("status_id"));
        v.put("commentForMessage", m.get("i_parent"));
        v.put("poi_id", "0");
        if(m.get("is_public").equals("true"))
        {
            v.put("profile", profile);
            v.put("topcount", String.valueOf(Likes(m)));
            v.put("comment_count", String.valueOf(_Messages.values().stream()
                    .filter(c -> c.get("i_parent").equals(id) && !c.get("deleted").equals("true")).count()));
            v.put("ilike", String.valueOf(_MessageFlags.containsKey(me + "/" + id + "/top")));
            v.put("ifollow", String.valueOf(Flagged(me, sender, "follow")));
            v.put("reported", String.valueOf(_MessageFlags.containsKey(me + "/" + id + "/report")));
            v.put("reportType", _MessageFlags.getOrDefault(me + "/" + id + "/report", ""));
            // A channel's post is news; its video is streamed.
            if(profile.get("customer_type").equals("channel") && m.get("message_type").equals("userposting"))
            {
                v.put("message_type", "newsposting");
                v.put("payload", m.get("payload").replace("video", "vstream"));
            }
        }
        else
            v.put("status", sender.equals(me) ? (m.get("_read").isEmpty() ? "send" : "delivered") : (m.get("_read").isEmpty() ? "new" : ""));
        return v;
    }

    /* Helpers */

    private Stream<String[]> Catalogue(String kind)
    {
        return _Catalogue.stream().filter(s -> s[0].equals(kind));
    }

    private static Map<String, String> Record(String... pairs)
    {
        Map<String, String> map = new LinkedHashMap<>();
        for(int i = 0; i + 1 < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        return map;
    }

    private static String Csv(Stream<String> items)
    {
        return items.collect(Collectors.joining(","));
    }

    private static int Num(String s)
    {
        try { return Integer.parseInt(s.trim()); } catch(Exception ex) { return 0; }
    }

    private static double Dbl(String s)
    {
        try { return Double.parseDouble(s.trim()); } catch(Exception ex) { return 0; }
    }

    private static long Time(String date)
    {
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date).getTime();
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    private static String Now()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String ToJson(Object value)
    {
        if(value instanceof Map)
            return ((Map<?, ?>)value).entrySet().stream().map(e -> ToJson(e.getKey()) + ":" + ToJson(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        if(value instanceof List)
            return ((List<?>)value).stream().map(ObderixServer::ToJson).collect(Collectors.joining(",", "[", "]"));
        StringBuilder s = new StringBuilder("\"");
        for(char c : String.valueOf(value).toCharArray())
        {
            if(c == '"' || c == '\\') s.append('\\').append(c);
            else if(c < 0x20) s.append(String.format("\\u%04x", (int)c));
            else s.append(c);
        }
        return s.append('"').toString();
    }
}
