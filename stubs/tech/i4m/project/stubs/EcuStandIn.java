// Stand-in for the sprayer's ECU (a device these machines don't have): a JDK HttpServer on 127.0.0.1
// answering POST /command with its readings as one JSON object. It takes its command numbers from
// src/main/res/values/integers.xml by name and applies each command the app sends to the readings.
// Its starting readings come from whoever starts it; a test can change them and read the commands it got.
package tech.i4m.project.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EcuStandIn {

    private final Map<Integer, String> commandNames = new HashMap<>();
    private final JSONObject readings;
    private final List<JSONObject> received = new ArrayList<>();
    private JSONObject factorySetup;
    private boolean calFlowRunning;
    private HttpServer server;

    public EcuStandIn(JSONObject startReadings) throws Exception {
        readings = new JSONObject(startReadings.toString());
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/integers.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<integer name=\"(\\w+)\">(\\d+)</integer>").matcher(xml);
        while (m.find()) commandNames.put(Integer.parseInt(m.group(2)), m.group(1));
    }

    /** Starts listening on a free loopback port; returns the URL the app posts to. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/command", exchange -> {
            byte[] answer;
            try {
                JSONObject command = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = apply(command).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                answer = "{}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/command";
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized void set(String field, Object value) throws Exception {
        readings.put(field, value);
    }

    public synchronized Object get(String field) throws Exception {
        return readings.get(field);
    }

    /** The commands received so far, oldest first. */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    synchronized String apply(JSONObject command) throws Exception {
        received.add(command);
        String name = commandNames.getOrDefault(command.optInt("command", -1), "");
        int setupFlags = readings.optInt("setupFlags");
        int cpuFlags = readings.optInt("cpuToWifiFlags");
        switch (name) {
            case "cmdSetTankLevel": readings.put("tankLevelLitresFlt", command.getDouble("data")); break;
            case "cmdZeroHectares": readings.put("hectareCounterFlt", 0.0); break;
            case "cmdCalHectares": readings.put("hectareFactorFlt", command.getDouble("data")); break;
            case "cmdSetSection1Width": readings.put("section1WidthMm", command.getInt("data")); break;
            case "cmdSetSection2Width": readings.put("section2WidthMm", command.getInt("data")); break;
            case "cmdSetSection3Width": readings.put("section3WidthMm", command.getInt("data")); break;
            case "cmdHas1Section": readings.put("setupFlags", setupFlags & ~0xC); break;
            case "cmdHas2Sections": readings.put("setupFlags", (setupFlags & ~0x8) | 0x4); break;
            case "cmdHas3Sections": readings.put("setupFlags", (setupFlags | 0xC) & ~0x3); break; // 3 sections leave no output for fence jets
            case "cmdToggleHasLeftFenceJet": readings.put("setupFlags", setupFlags ^ 0x1); break;
            case "cmdToggleHasRightFenceJet": readings.put("setupFlags", setupFlags ^ 0x2); break;
            case "cmdSwapDumpValveDirection": readings.put("setupFlags", setupFlags ^ 0x10); break;
            case "cmdSwapRegValveDirection": readings.put("setupFlags", setupFlags ^ 0x20); break;
            case "cmdToggleNoFlowCloseRegValve": readings.put("setupFlags", setupFlags ^ 0x40); break;
            case "cmdSetGpsDistance": readings.put("gpsDistanceMm", command.getInt("data")); break;
            case "cmdSetRegValveSpeed": readings.put("regValveSpeed", command.getInt("data")); break;
            case "cmdSetFlowRampZoneSize": readings.put("flowRampZoneSize", command.getInt("data")); break;
            case "cmdSetFlowDeadbandSize": readings.put("flowDeadbandSize", command.getInt("data")); break;
            case "cmdSetNetworkName": readings.put("networkName", command.getString("data")); break;
            case "cmdCalFlowMeterPulses": readings.put("flowMeterCalPpl", command.getInt("data")); break;
            case "cmdCalFlowMeterStart": readings.put("calFlowPulseCounter", 0); calFlowRunning = true; break;
            case "cmdCalFlowMeterStop": case "cmdCalFlowMeterCancel": calFlowRunning = false; break;
            case "cmdCalFlowMeterVolume": {
                long pulses = readings.optLong("calFlowPulseCounter");
                readings.put("flowMeterCalPpl", (int) (pulses * 1000 / (command.getDouble("mils") * command.getInt("nozzles"))));
                break;
            }
            case "cmdCalPressureZero": readings.put("pressureZeroAdcX200", readings.optInt("pressureSensorAdcX200")); break;
            case "cmdCalPressureBar": {
                double barX100 = command.getDouble("data");
                int span = readings.optInt("pressureSensorAdcX200") - readings.optInt("pressureZeroAdcX200");
                readings.put("pressureCalDivisor", (int) Math.round(span * 100 / barX100));
                readings.put("pressureBarX100", (int) Math.round(barX100));
                break;
            }
            case "cmdSaveFactory": factorySetup = new JSONObject(readings.toString()); break;
            case "cmdResetFactory": if (factorySetup != null) copySetup(factorySetup, readings); break;
            case "cmdResetController": readings.put("cpuToWifiFlags", 0); calFlowRunning = false; break;
            case "cmdInitNewEeprom": readings.put("setupFlags", 0); break;
            case "cmdSetTabletCmdFlags": {
                int data = command.getInt("data");
                readings.put("tabletCmdFlags", data);
                readings.put("cpuToWifiFlags", (cpuFlags & ~0x13E) | (data & 0x13E));
                break;
            }
            case "cmdRefreshWorkScreenMaps": case "cmdRefreshWorkScreenPresets": {
                int flags = command.optInt("cmdFlags");
                if ((flags & 0x1) == 0x1) cpuFlags ^= 0x1;
                cpuFlags = (cpuFlags & ~0x3E) | (flags & 0x3E);
                readings.put("cpuToWifiFlags", cpuFlags);
                readings.put("targetFlow", command.optInt("targetFlow"));
                readings.put("minFlow", command.optInt("minFlow"));
                boolean spraying = (cpuFlags & 0x1) == 0x1 && (cpuFlags & 0xE) != 0;
                readings.put("actualFlowLHaX100", spraying ? command.optInt("targetFlow") : 0);
                break;
            }
        }
        if (calFlowRunning) {
            readings.put("calFlowPulseCounter", readings.optInt("calFlowPulseCounter") + readings.optInt("flowMeterPpsX100") / 100);
        }
        return readings.toString();
    }

    private static void copySetup(JSONObject from, JSONObject to) throws Exception {
        String[] setup = {"setupFlags", "section1WidthMm", "section2WidthMm", "section3WidthMm", "gpsDistanceMm", "regValveSpeed",
                "flowRampZoneSize", "flowDeadbandSize", "flowMeterCalPpl", "pressureZeroAdcX200", "pressureCalDivisor", "hectareFactorFlt"};
        for (String field : setup) {
            if (from.has(field)) to.put(field, from.get(field));
        }
    }
}
