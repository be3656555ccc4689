package model;

/**
 * One entry of the connection list, stored as JSON by Gson: a set-top box (ip, no mac) or a WiFi
 * network (mac, no ip). name is what the list shows; originalName keeps the name it was found under.
 */
public class WiFiInfo {
    private String name;
    private String mac;
    private String ip;
    private String originalName;

    public WiFiInfo(String name, String mac, String ip, String originalName) {
        this.name = name;
        this.mac = mac;
        this.ip = ip;
        this.originalName = originalName;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    public String getOriginalName() {
        return originalName;
    }
}
