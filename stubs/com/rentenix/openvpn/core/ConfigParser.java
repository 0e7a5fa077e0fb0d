// Stand-in for the OpenVPN engine's config parser: reads the directives of an .ovpn text and turns
// its "remote" lines (with "port", "proto" and "connect-timeout") into a profile's connections.
// Inline blocks such as <ca>...</ca> are read over; an unterminated block or a bad line fails.
package com.rentenix.openvpn.core;

import com.rentenix.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<List<String>>> options = new LinkedHashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            // A <connection> block is skipped whole, so its remote gives no connection; the
            // OpenVPN engine makes each such block a connection.
            if (line.startsWith("<")) {
                if (!line.endsWith(">") || line.startsWith("</")) throw new ConfigParseError("bad line: " + line);
                String end = "</" + line.substring(1);
                do {
                    line = br.readLine();
                    if (line == null) throw new ConfigParseError("missing " + end);
                } while (!line.trim().equals(end));
                continue;
            }
            // Splits on whitespace only, so quoted arguments with spaces break apart; the OpenVPN
            // engine's parser keeps quoted text together.
            List<String> args = Arrays.asList(line.split("\\s+"));
            options.computeIfAbsent(args.get(0), k -> new ArrayList<>()).add(args);
        }
    }

    private String option(String name, String def) {
        List<List<String>> all = options.get(name);
        if (all == null || all.get(all.size() - 1).size() < 2) return def;
        return all.get(all.size() - 1).get(1);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile("converted Profile");
        String port = option("port", "1194");
        boolean udp = !option("proto", "udp").startsWith("tcp");
        int timeout;
        try {
            timeout = Integer.parseInt(option("connect-timeout", "120"));
        } catch (NumberFormatException e) {
            throw new ConfigParseError("bad connect-timeout");
        }
        List<Connection> connections = new ArrayList<>();
        for (List<String> remote : options.getOrDefault("remote", Collections.emptyList())) {
            if (remote.size() < 2) throw new ConfigParseError("remote without a server");
            Connection c = new Connection();
            c.mServerName = remote.get(1);
            c.mServerPort = remote.size() > 2 ? remote.get(2) : port;
            c.mUseUdp = remote.size() > 3 ? !remote.get(3).startsWith("tcp") : udp;
            c.mConnectTimeout = timeout;
            connections.add(c);
        }
        profile.mConnections = connections.toArray(new Connection[0]);
        return profile;
    }
}
