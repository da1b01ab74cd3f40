/*
 * Stand-in for the tides and weather server that the app asks (IO.kt), which can't be had here.
 * JDK only. It answers IO.kt's form POSTs (m=station_info, m=mcache, m=wcache) for the stations of
 * its own small table, computing every reply from the request: sun and moon by plain astronomical
 * formulas for the station's position and date, tides by a harmonic sum of the station's
 * constituents, weather values derived from position, date and hour. It ignores the key and hash.
 *
 * Start it by itself:  java stubs/server/TidesServer.java [port]   (default 8080)
 * and point the app at it with -Dtalrotra.server=http://127.0.0.1:<port>/v003/
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TidesServer {
    /** A station: position, standard UTC offset, summer-time rule, and tide constituents. */
    public record Station(String id, String name, double lat, double lon, int utcOffsetMin, String dst,
                          double meanLevel, double m2, double m2Phase, double s2, double s2Phase,
                          double k1, double k1Phase) {}

    /** dst: "eu" (last Sundays of March and October), "us" (second Sunday of March to first of November), "south" (first Sundays of October and April), "" none. */
    public static final Map<String, Station> STATIONS = new HashMap<>();
    static {
        add(new Station("es39001", "Santander", 43.463, -3.790, 60, "eu", 2.6, 1.35, 95, 0.47, 125, 0.07, 60));
        add(new Station("fr29001", "Brest", 48.383, -4.495, 60, "eu", 4.1, 2.05, 100, 0.75, 140, 0.07, 75));
        add(new Station("us25001", "Boston", 42.355, -71.050, -300, "us", 1.6, 1.37, 110, 0.22, 150, 0.14, 200));
        add(new Station("au02001", "Sydney", -33.855, 151.230, 600, "south", 1.0, 0.50, 250, 0.12, 275, 0.13, 40));
        add(new Station("pt11001", "Lisboa", 38.690, -9.140, 0, "eu", 2.2, 1.10, 60, 0.38, 90, 0.07, 50));
        add(new Station("sn00001", "Dakar", 14.670, -17.430, 0, "", 1.0, 0.55, 320, 0.19, 350, 0.10, 30));
    }
    private static void add(Station s) { STATIONS.put(s.id, s); }

    public final AtomicInteger served = new AtomicInteger();
    private final HttpServer http;

    public TidesServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + "/v003/"; }

    public static void main(String[] args) throws IOException {
        TidesServer server = new TidesServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Tides and weather stand-in on " + server.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        // IO.kt sends the form without percent-encoding: split on '&' and the first '='.
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String reply;
        int status = 200;
        Station s = STATIONS.get(f.getOrDefault("c", ""));
        try {
            switch (f.getOrDefault("m", "")) {
                case "station_info" -> reply = s == null ? "{\"code\":\"0\",\"error\":\"unknown station\"}" : stationInfo(s);
                case "mcache" -> reply = s == null ? "{\"code\":\"0\"}"
                        : mcache(s, Integer.parseInt(f.get("a")), Integer.parseInt(f.get("i")));
                case "wcache" -> reply = s == null ? "{\"code\":\"0\"}"
                        : wcache(s, LocalDate.parse(f.get("f").substring(0, 10)));
                default -> { status = 400; reply = "{\"code\":\"0\"}"; }
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = "{\"code\":\"0\"}";
        }
        served.incrementAndGet();
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    // ---------------------------------------------------------------- station_info

    static String stationInfo(Station s) {
        StringBuilder dst = new StringBuilder("[");
        int year = LocalDate.now().getYear();
        for (int y = year - 1; y <= year + 1; y++) {
            if (s.dst.isEmpty()) break;
            LocalDateTime[] p = summerTime(s, y);
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
            if (dst.length() > 1) dst.append(',');
            dst.append("{\"ano\":\"").append(y).append("\",\"ini\":\"").append(fmt.format(p[0]))
               .append("\",\"fin\":\"").append(fmt.format(p[1])).append("\"}");
        }
        dst.append(']');
        return "{\"code\":\"1\",\"nombre\":\"" + s.name + "\",\"latitud\":\"" + s.lat + "\",\"longitud\":\"" + s.lon
                + "\",\"tiene_hora_verano\":\"" + (s.dst.isEmpty() ? "0" : "1") + "\",\"dst\":" + dst
                + ",\"utc_offset\":\"" + s.utcOffsetMin + "\"}";
    }

    /** Start and end of summer time in the station's wall-clock time. */
    static LocalDateTime[] summerTime(Station s, int y) {
        return switch (s.dst) {
            case "eu" -> new LocalDateTime[] {
                    LocalDate.of(y, 3, 31).with(TemporalAdjusters.lastInMonth(DayOfWeek.SUNDAY)).atTime(2, 0),
                    LocalDate.of(y, 10, 31).with(TemporalAdjusters.lastInMonth(DayOfWeek.SUNDAY)).atTime(3, 0)};
            case "us" -> new LocalDateTime[] {
                    LocalDate.of(y, 3, 1).with(TemporalAdjusters.dayOfWeekInMonth(2, DayOfWeek.SUNDAY)).atTime(2, 0),
                    LocalDate.of(y, 11, 1).with(TemporalAdjusters.firstInMonth(DayOfWeek.SUNDAY)).atTime(2, 0)};
            default -> new LocalDateTime[] {
                    LocalDate.of(y, 10, 1).with(TemporalAdjusters.firstInMonth(DayOfWeek.SUNDAY)).atTime(2, 0),
                    LocalDate.of(y, 4, 1).with(TemporalAdjusters.firstInMonth(DayOfWeek.SUNDAY)).atTime(3, 0)};
        };
    }

    /** The station's offset from UTC in minutes on that day, summer time included. */
    static int offsetOn(Station s, LocalDate d) {
        if (s.dst.isEmpty()) return s.utcOffsetMin;
        LocalDateTime[] p = summerTime(s, d.getYear());
        LocalDateTime noon = d.atTime(12, 0);
        boolean summer = p[0].isBefore(p[1]) ? noon.isAfter(p[0]) && noon.isBefore(p[1])
                : noon.isAfter(p[0]) || noon.isBefore(p[1]);
        return s.utcOffsetMin + (summer ? 60 : 0);
    }

    // ---------------------------------------------------------------- astronomy

    static final double RAD = Math.PI / 180;

    /** Days since J2000.0 (2000-01-01 12:00 UTC) of an instant in epoch minutes. */
    static double j2000(double epochMin) { return epochMin / 1440.0 - 10957.5; }

    /** The sun's right ascension and declination (degrees) at days since J2000. */
    static double[] sun(double d) {
        double g = (357.529 + 0.98560028 * d) * RAD;
        double q = 280.459 + 0.98564736 * d;
        double l = (q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)) * RAD;
        return equatorial(l, 0, d);
    }

    /** The moon's right ascension and declination (degrees), low-precision series. */
    static double[] moon(double d) {
        double t = d / 36525.0;
        double l = 218.32 + 481267.881 * t + 6.29 * sin(134.9 + 477198.85 * t) - 1.27 * sin(259.2 - 413335.38 * t)
                + 0.66 * sin(235.7 + 890534.23 * t) + 0.21 * sin(269.9 + 954397.70 * t)
                - 0.19 * sin(357.5 + 35999.05 * t) - 0.11 * sin(186.6 + 966404.05 * t);
        double b = 5.13 * sin(93.3 + 483202.03 * t) + 0.28 * sin(228.2 + 960400.87 * t)
                - 0.28 * sin(318.3 + 6003.18 * t) - 0.17 * sin(217.6 - 407332.20 * t);
        return equatorial(l * RAD, b * RAD, d);
    }

    static double sin(double deg) { return Math.sin(deg * RAD); }

    static double[] equatorial(double lon, double lat, double d) {
        double e = (23.439 - 0.0000004 * d) * RAD;
        double ra = Math.atan2(Math.sin(lon) * Math.cos(e) - Math.tan(lat) * Math.sin(e), Math.cos(lon));
        double dec = Math.asin(Math.sin(lat) * Math.cos(e) + Math.cos(lat) * Math.sin(e) * Math.sin(lon));
        return new double[] {ra / RAD, dec / RAD};
    }

    /** Altitude in degrees of a body (ra, dec) at epoch minutes, seen from the station. */
    static double altitude(Station s, double[] radec, double epochMin) {
        double d = j2000(epochMin);
        double lst = (280.46061837 + 360.98564736629 * d + s.lon) * RAD;
        double h = lst - radec[0] * RAD;
        double phi = s.lat * RAD, dec = radec[1] * RAD;
        return Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h)) / RAD;
    }

    static double sunAlt(Station s, double epochMin) { return altitude(s, sun(j2000(epochMin)), epochMin); }
    static double moonAlt(Station s, double epochMin) { return altitude(s, moon(j2000(epochMin)), epochMin); }

    /** Epoch minutes of local midnight that starts day d at the station. */
    static double midnight(Station s, LocalDate d) { return d.toEpochDay() * 1440.0 - offsetOn(s, d); }

    /**
     * Minutes after local midnight, within [from, to), at which alt crosses the level upwards
     * (rising) or downwards; -1 when it doesn't.
     */
    interface Alt { double at(double epochMin); }
    static int crossing(Alt alt, double base, int from, int to, double level, boolean rising) {
        double prev = alt.at(base + from) - level;
        for (int m = from + 1; m < to; m++) {
            double cur = alt.at(base + m) - level;
            if (rising ? prev < 0 && cur >= 0 : prev >= 0 && cur < 0) return m;
            prev = cur;
        }
        return -1;
    }

    /** Age of the moon in days at epoch minutes, from the new moon of 2000-01-06 18:14 UTC. */
    static double moonAge(double epochMin) {
        double synodic = 29.530588853;
        double days = epochMin / 1440.0 - (10962 + 18.0 / 24 + 14.0 / 1440);
        return ((days % synodic) + synodic) % synodic;
    }

    /** Phase 1..8: new, waxing crescent, first quarter, waxing gibbous, full, waning gibbous, last quarter, waning crescent. */
    static int phase(double age) {
        return (int) Math.floor((age / 29.530588853 * 8 + 0.5)) % 8 + 1;
    }

    // ---------------------------------------------------------------- tides

    /** Tide height in metres at epoch minutes: mean level plus M2, S2 and K1. */
    static double tide(Station s, double epochMin) {
        double h = (epochMin - 10957 * 1440.0) / 60.0;  // hours since 2000-01-01 00:00 UTC
        return s.meanLevel + s.m2 * Math.cos((28.9841042 * h - s.m2Phase) * RAD)
                + s.s2 * Math.cos((30.0 * h - s.s2Phase) * RAD)
                + s.k1 * Math.cos((15.0410686 * h - s.k1Phase) * RAD);
    }

    /** A high or low water: epoch minutes, height, type ("1" high, "0" low), coefficient. */
    record Water(double epochMin, double height, String type, int coef) {}

    /** Every high and low water between two instants, each with the coefficient of its range. */
    static List<Water> waters(Station s, double from, double to) {
        List<Water> out = new ArrayList<>();
        double spring = 2 * (s.m2 + s.s2), neap = 2 * (s.m2 - s.s2);
        double lastHeight = Double.NaN;
        for (double m = from - 720; m < to; m++) {
            double a = tide(s, m - 1), b = tide(s, m), c = tide(s, m + 1);
            boolean high = b > a && b >= c, low = b < a && b <= c;
            if (!high && !low) continue;
            if (!Double.isNaN(lastHeight) && m >= from) {
                double range = Math.abs(b - lastHeight);
                int coef = (int) Math.round(Math.max(20, Math.min(120, 45 + 50 * (range - neap) / (spring - neap))));
                out.add(new Water(m, b, high ? "1" : "0", coef));
            }
            lastHeight = b;
        }
        return out;
    }

    // ---------------------------------------------------------------- mcache

    static String mcache(Station s, int year, int month) {
        LocalDate first = LocalDate.of(year, month, 1);
        LocalDate end = first.plusMonths(1).plusDays(7);
        List<Water> all = waters(s, midnight(s, first.minusDays(2)), midnight(s, end.plusDays(2)));
        StringBuilder dias = new StringBuilder();
        for (LocalDate d = first; d.isBefore(end); d = d.plusDays(1)) {
            if (dias.length() > 0) dias.append(',');
            dias.append(day(s, d, all));
        }
        return "{\"code\":\"1\",\"ano\":\"" + year + "\",\"mes\":\"" + month + "\",\"fecha_caducidad\":\""
                + first.plusMonths(1) + "\",\"dias\":[" + dias + "]}";
    }

    static String day(Station s, LocalDate d, List<Water> all) {
        double base = midnight(s, d);
        Map<String, Object> o = new java.util.LinkedHashMap<>();
        o.put("dia", d.toString());
        Alt sunA = m -> sunAlt(s, m), moonA = m -> moonAlt(s, m);
        o.put("salida_sol", crossing(sunA, base, 0, 1440, -0.833, true));
        o.put("puesta_sol", crossing(sunA, base, 0, 1440, -0.833, false));
        o.put("amci", crossing(sunA, base, 0, 1440, -6, true));
        o.put("atcf", crossing(sunA, base, 0, 1440, -6, false));
        o.put("siguiente_sol", crossing(sunA, midnight(s, d.plusDays(1)), 0, 1440, -0.833, true));
        // Blue hour: the sun between -6 and -4 degrees; golden hour: between -4 and +6.
        o.put("amhai", crossing(sunA, base, 0, 1440, -6, true));
        o.put("amhaf", crossing(sunA, base, 0, 1440, -4, true));
        o.put("amhdi", crossing(sunA, base, 0, 1440, -4, true));
        o.put("amhdf", crossing(sunA, base, 0, 1440, 6, true));
        o.put("athdi", crossing(sunA, base, 0, 1440, 6, false));
        o.put("athdf", crossing(sunA, base, 0, 1440, -4, false));
        o.put("athai", crossing(sunA, base, 0, 1440, -4, false));
        o.put("athaf", crossing(sunA, base, 0, 1440, -6, false));
        // The moon's rim at the horizon: about +0.125 degrees for its centre. A day without a
        // rise or a set takes the next one, as minutes of its own day.
        int rise = crossing(moonA, base, 0, 2880, 0.125, true) % 1440;
        int set = crossing(moonA, base, 0, 2880, 0.125, false) % 1440;
        o.put("salida_luna", rise);
        o.put("puesta_luna", set);
        int later = Math.max(rise, set);
        int nextRise = crossing(moonA, base, later + 1, later + 1500, 0.125, true);
        int nextSet = crossing(moonA, base, later + 1, later + 1500, 0.125, false);
        o.put("siguiente_luna", (nextSet < 0 || nextRise >= 0 && nextRise < nextSet ? nextRise : nextSet) % 1440);
        double age = moonAge(base + 720);
        o.put("iluminacion", (int) Math.round(50 * (1 - Math.cos(2 * Math.PI * age / 29.530588853))));
        o.put("fase_lunar", phase(age));
        o.put("edad_lunar", (int) Math.floor(age));
        o.put("proximas_fases", "RAW" + nextPhases(base + 720));
        // Tides: the previous day's last, the day's own, and the next day's first.
        List<Water> own = new ArrayList<>();
        Water before = null, after = null;
        for (Water w : all) {
            if (w.epochMin < base) before = w;
            else if (w.epochMin < base + 1440) own.add(w);
            else if (after == null) after = w;
        }
        List<String> mareas = new ArrayList<>();
        mareas.add(water(before, midnight(s, d.minusDays(1))));
        for (Water w : own) mareas.add(water(w, base));
        mareas.add(water(after, midnight(s, d.plusDays(1))));
        o.put("mareas", "RAW[" + String.join(",", mareas) + "]");
        List<Integer> highs = new ArrayList<>();
        for (Water w : own) if (w.type.equals("1")) highs.add(w.coef);
        int c1 = highs.isEmpty() ? after.coef : highs.get(0), c2 = highs.size() > 1 ? highs.get(1) : c1;
        o.put("coeficiente", c1);
        o.put("coeficiente12", c2);
        o.put("fr_coeficiente", c1);
        o.put("fr_coeficiente12", c2);
        o.put("periodos", "RAW" + periods(s, d, age));
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String v = String.valueOf(e.getValue());
            sb.append('"').append(e.getKey()).append("\":").append(v.startsWith("RAW") ? v.substring(3) : "\"" + v + "\"");
        }
        return sb.append('}').toString();
    }

    static String water(Water w, double dayBase) {
        return "{\"hora\":\"" + Math.round(w.epochMin - dayBase) + "\",\"altura\":\""
                + String.format(Locale.ROOT, "%.2f", w.height) + "\",\"tipo\":\"" + w.type
                + "\",\"coeficiente\":\"" + w.coef + "\",\"fr_coeficiente\":\"" + w.coef + "\"}";
    }

    /** The next four principal phases (new, first quarter, full, last quarter) after an instant. */
    static String nextPhases(double epochMin) {
        double synodic = 29.530588853, age = moonAge(epochMin);
        List<String> out = new ArrayList<>();
        for (int k = 1; out.size() < 4; k++) {
            double target = k * synodic / 4;          // quarter k of the cycle that began at age 0
            if (target <= age) continue;
            double at = epochMin + (target - age) * 1440;
            LocalDate d = LocalDate.ofEpochDay((long) Math.floor(at / 1440));
            out.add("{\"fase\":\"" + ((k % 4) * 2 + 1) + "\",\"dia\":\"" + d.getDayOfMonth() + "\",\"mes\":\""
                    + d.getMonthValue() + "\"}");
        }
        return "[" + String.join(",", out) + "]";
    }

    /**
     * Solunar fishing periods: the major ones two hours around the moon's upper and lower
     * transits, the minor ones an hour around moonrise and moonset. Activity 0..3 grows near new
     * and full moon, one less for a minor period. The list opens with the previous day's last
     * period and closes with the next day's first.
     */
    static String periods(Station s, LocalDate d, double age) {
        double dist = Math.min(Math.min(age, 29.530588853 - age), Math.abs(age - 14.765));
        int major = dist < 2 ? 3 : dist < 4 ? 2 : dist < 6 ? 1 : 0;
        double base = midnight(s, d);
        List<double[]> events = new ArrayList<>();  // {centre minute from base, half width, major}
        Alt moonA = m -> moonAlt(s, m);
        double prev = moonA.at(base - 1440), cur = moonA.at(base - 1439);
        for (int m = -1438; m < 2880; m++) {
            double next = moonA.at(base + m);
            if (cur > prev && cur >= next || cur < prev && cur <= next) events.add(new double[] {m - 1, 60, 1});
            if ((prev - 0.125) * (cur - 0.125) < 0) events.add(new double[] {m - 1, 30, 0});
            prev = cur;
            cur = next;
        }
        List<String> out = new ArrayList<>();
        String last = null;
        for (double[] e : events) {
            int ini = (int) (e[0] - e[1]), fin = (int) (e[0] + e[1]);
            String p = "{\"inicio\":\"" + Math.floorMod(ini, 1440) + "\",\"fin\":\"" + Math.floorMod(fin, 1440)
                    + "\",\"actividad\":\"" + (e[2] == 1 ? major : Math.max(0, major - 1)) + "\",\"tipo\":\""
                    + (e[2] == 1 ? "1" : "0") + "\"}";
            if (ini < 0) last = p;
            else if (ini < 1440) {
                if (out.isEmpty() && last != null) out.add(last);
                out.add(p);
            } else {
                out.add(p);
                break;
            }
        }
        return "[" + String.join(",", out) + "]";
    }

    // ---------------------------------------------------------------- wcache

    static final int[] CODES = {113, 116, 119, 122, 143, 176, 200, 248, 263, 266, 293, 296, 302, 308, 353, 356, 386};
    static final String[] POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    static String point(double deg) { return POINTS[(int) Math.round(((deg % 360) + 360) % 360 / 22.5) % 16]; }

    /** Today (the device date the app sends) and the days around it, 24 hours each, station time. */
    static String wcache(Station s, LocalDate today) {
        StringBuilder land = new StringBuilder(), sea = new StringBuilder();
        for (LocalDate d = today.minusDays(1); d.isBefore(today.plusDays(4)); d = d.plusDays(1)) {
            if (land.length() > 0) { land.append(','); sea.append(','); }
            int doy = d.getDayOfYear();
            double seasonal = -Math.cos(2 * Math.PI * (doy - 15) / 365.25) * Math.signum(s.lat);
            double meanF = 59 - 0.5 * (Math.abs(s.lat) - 35) + 14 * seasonal + 4 * Math.sin(doy * 0.9 + s.lon);
            double swing = 9;
            StringBuilder hl = new StringBuilder(), hs = new StringBuilder();
            for (int h = 0; h < 24; h++) {
                if (h > 0) { hl.append(','); hs.append(','); }
                double x = doy + h / 24.0;
                double tempF = meanF + swing * Math.sin((h - 9) * Math.PI / 12);
                double wind = Math.max(0, 9 + 7 * Math.sin(x * 0.7 + s.lon * 0.1) + 3 * Math.sin(h * Math.PI / 12));
                double gust = wind * 1.45 + 2;
                double dir = ((doy * 37 + h * 6 + s.lon * 3) % 360 + 360) % 360;
                int pressure = (int) Math.round(1013 + 9 * Math.sin(x * 0.45 + s.lat * 0.1));
                int humidity = (int) Math.round(62 + 25 * Math.sin(x * 0.8 + s.lat) - 8 * Math.sin((h - 9) * Math.PI / 12));
                double tc = (tempF - 32) / 1.8;
                double g = Math.log(humidity / 100.0) + 17.62 * tc / (243.12 + tc);
                double dewF = 243.12 * g / (17.62 - g) * 1.8 + 32;
                int rain = Math.max(0, Math.min(100, (humidity - 65) * 3));
                double precip = rain > 40 ? (rain - 40) / 20.0 : 0;
                int code = rain > 80 ? 302 : rain > 60 ? 296 : rain > 40 ? 176 : humidity > 70 ? 119 : humidity > 55 ? 116 : 113;
                int epa = 1 + (int) Math.round(2.5 + 2.5 * Math.sin(x * 1.3 + s.lon));
                double swellM = 0.6 + 1.2 * (1 + Math.sin(x * 0.5 + s.lat * 0.2)) / 2 + 0.2 * Math.sin(h * Math.PI / 6);
                double sigM = swellM * (0.9 + 0.2 * Math.sin(x * 1.7));
                double period = 7 + 5 * (1 + Math.sin(x * 0.33 + s.lon * 0.05)) / 2;
                double swellDir = ((270 + 40 * Math.sin(x * 0.2) + s.lon) % 360 + 360) % 360;
                double waterF = meanF - 3 + 0.5 * Math.sin(h * Math.PI / 12);
                hl.append(String.format(Locale.ROOT,
                        "{\"time\":\"%d\",\"tempF\":\"%d\",\"FeelsLikeF\":\"%d\",\"windspeedMiles\":\"%d\",\"windspeedKmph\":\"%d\","
                        + "\"WindGustMiles\":\"%d\",\"WindGustKmph\":\"%d\",\"winddirDegree\":\"%d\",\"winddir16Point\":\"%s\","
                        + "\"pressure\":\"%d\",\"humidity\":\"%d\",\"DewPointF\":\"%d\",\"precipMM\":\"%.1f\",\"chanceofrain\":\"%d\","
                        + "\"weatherCode\":\"%d\",\"air_quality\":{\"us-epa-index\":\"%d\"}}",
                        h * 100, Math.round(tempF), Math.round(tempF - wind / 5), Math.round(wind), Math.round(wind * 1.609),
                        Math.round(gust), Math.round(gust * 1.609), Math.round(dir), point(dir), pressure, humidity,
                        Math.round(dewF), precip, rain, code, epa));
                hs.append(String.format(Locale.ROOT,
                        "{\"time\":\"%d\",\"tempF\":\"%d\",\"windspeedMiles\":\"%d\",\"windspeedKmph\":\"%d\",\"WindGustMiles\":\"%d\","
                        + "\"WindGustKmph\":\"%d\",\"winddirDegree\":\"%d\",\"winddir16Point\":\"%s\",\"sigHeight_m\":\"%.1f\","
                        + "\"swellHeight_m\":\"%.1f\",\"swellPeriod_secs\":\"%.1f\",\"swellDir\":\"%d\",\"swellDir16Point\":\"%s\","
                        + "\"waterTemp_F\":\"%d\"}",
                        h * 100, Math.round(tempF), Math.round(wind * 1.2), Math.round(wind * 1.2 * 1.609), Math.round(gust * 1.2),
                        Math.round(gust * 1.2 * 1.609), Math.round(dir), point(dir), sigM, swellM, period,
                        Math.round(swellDir), point(swellDir), Math.round(waterF)));
            }
            // UV index from the sun's height at noon.
            double noonAlt = 90 - Math.abs(s.lat - 23.44 * Math.sin(2 * Math.PI * (doy - 81) / 365.25));
            int uv = (int) Math.max(0, Math.round(12 * Math.pow(Math.sin(Math.max(0, noonAlt) * RAD), 2.5)));
            String dayHead = String.format(Locale.ROOT, "{\"date\":\"%s\",\"maxtempF\":\"%d\",\"mintempF\":\"%d\"",
                    d, Math.round(meanF + swing), Math.round(meanF - swing));
            land.append(dayHead).append(",\"uvIndex\":\"").append(uv).append("\",\"hourly\":[").append(hl).append("]}");
            sea.append(dayHead).append(",\"hourly\":[").append(hs).append("]}");
        }
        long expires = Instant.now().getEpochSecond() + 3600;
        return "{\"code\":\"1\",\"time_expires\":" + expires + ",\"data\":{\"weather\":[" + land + "]},\"data2\":{\"weather\":["
                + sea + "]}}";
    }
}
