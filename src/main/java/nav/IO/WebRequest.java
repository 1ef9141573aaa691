package nav.IO;

import gmb.CMidlet;
import gmb.UI.DiagnosticScreen;
import gmb.Core;
import gmb.Monitor;
import gmb.Scheduler;
import gmb.Strings;
import gmb.Threads;
import gmb.Settings;
import gmb.TimerCallback;
import gmb.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public class WebRequest
implements Runnable,
TimerCallback {
    public static String mapSiteUrl = "http://www20.mapvendor.example/mapsite";
    public static String[] serverUrls;
    protected boolean searching;
    protected boolean cancelled;
    protected boolean finished;
    private boolean succeeded;
    private String requestUrl;
    private int closeCount;
    private int serverError;
    private HttpConnection connection;
    public int bytesRead;
    public int contentLength;
    public byte[] body;
    private static boolean serverChecked;
    private String errorText;
    private String errorDetail;
    private Object completionLock = new Object();
    protected boolean hasBody;
    private String fullUrl;
    protected boolean timedOut;
    protected boolean completed;
    private int httpStatus;
    protected boolean processing;
    protected boolean reading;
    private InputStream inputStream;
    private String providerMessage;
    boolean textMode;
    private boolean extendedTimeout;
    private int lastActivity;
    private int lastProgress;
    ProgressListener listener;
    private static int[] memoryLog;
    private boolean urlBuilt;
    protected boolean timeoutNotify = false;
    String query;
    String path;
    private int resultCode;
    private static int securityErrorCount;
    private static String cookie;
    protected int readCount;
    protected boolean aborted;
    private int cachedAvailable;
    private StreamConnection streamConnection;
    private InputStream socketInput;
    private OutputStream socketOutput;
    private int deadline;
    private Timer timeoutTimer;
    private static DiagnosticScreen diagnosticScreen;
    private int timeoutLevel;
    protected int timeoutCode;
    private Object stateLock = new Object();
    private Timer watchdogTimer;
    byte[] postBody;
    int postOffset;
    int postLength;

    public WebRequest(String path, String query, boolean textMode, ProgressListener listener) {
        this.path = path;
        this.query = query;
        this.listener = listener;
        this.textMode = textMode;
    }

    public WebRequest() {
    }

    private void buildUrl() {
        if (!this.urlBuilt) {
            this.query = this.query != null ? new StringBuffer().append(this.query).append("&").append(WebRequest.buildClientParams()).toString() : WebRequest.buildClientParams();
        }
        if (this.query != null) {
            this.path = this.path.indexOf("?") > 0 ? new StringBuffer().append(this.path).append("&").append(this.query).toString() : new StringBuffer().append(this.path).append("?").append(this.query).toString();
            this.query = null;
        }
    }

    private boolean setCookieHeader() {
        if (cookie != null && cookie.length() > 0) {
            try {
                this.connection.setRequestProperty("Cookie", cookie);
            }
            catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    public final int available() {
        int result = 0;
        if (this.cachedAvailable == 0) {
            try {
                this.cachedAvailable = this.socketInput.available();
            }
            catch (Throwable t) {
                result = -1;
            }
        }
        if (result != 0) {
            return result;
        }
        return this.cachedAvailable;
    }

    public final void cancel() {
        this.cancelled = true;
        if (this.requestUrl != null && !Settings.keepOpenOnCancel) {
            this.closeStreams();
        }
    }

    private void setState(int timeoutLevel) {
        this.markActivity();
        synchronized (this.stateLock) {
            this.timeoutLevel = timeoutLevel;
        }
    }

    public static boolean checkMainServer(String error) {
        return WebRequest.sendStatusRequest("http://www.mapvendor.example/serverlist/serverlist.txt", false, error);
    }

    private static boolean sendStatusRequest(String url, boolean textMode, String error) {
        StringBuffer urlBuffer = new StringBuffer();
        WebRequest webRequest = new WebRequest();
        synchronized (webRequest) {
            urlBuffer.append(url).append("?");
            urlBuffer.append(WebRequest.buildClientParams());
            urlBuffer.append("&err=");
            urlBuffer.append(error != null ? WebRequest.encodeUrlComponent(error) : "");
            webRequest.textMode = textMode;
            webRequest.requestUrl = urlBuffer.toString();
            Threads.create(webRequest).start();
            try {
                webRequest.wait(10000L);
            }
            catch (Throwable t) {
            }
            webRequest.cancel();
        }
        Core.logEvent(101, webRequest.succeeded ? 0 : 1, urlBuffer.toString());
        return webRequest.succeeded;
    }

    public static boolean checkServerIndex(int index, String error) {
        return WebRequest.sendStatusRequest(new StringBuffer().append(serverUrls[index]).append("/j2me/J2MECheck.asp").toString(), true, error);
    }

    private boolean findWorkingServer(int errorCode) {
        boolean found = false;
        if (Core.forcedServer != 0 || Core.alternateServers) {
            return false;
        }
        String error = this.describeError(errorCode);
        this.searching = true;
        if (WebRequest.checkMainServer(error) && !this.cancelled) {
            int startTime = Utils.now();
            int offset = Utils.random(0, 2);
            for (int attempt = 0; !this.cancelled && attempt <= 4 && Utils.now() - startTime <= 60000; ++attempt) {
                int candidate;
                if (attempt == 0) {
                    candidate = Core.serverIndex;
                } else if (attempt == 4) {
                    candidate = 4;
                    if (Core.alternateServers) continue;
                } else {
                    candidate = attempt + offset;
                    if (candidate > 3) {
                        candidate -= 3;
                    }
                    if (Core.alternateServers) {
                        candidate += 4;
                    }
                    if (candidate == Core.serverIndex) {
                        candidate = 0;
                    }
                }
                if (candidate <= 0 || !WebRequest.checkServerIndex(candidate, error)) continue;
                Core.serverIndex = candidate;
                Core.serverFoundTime = startTime;
                Core.saveSettings();
                found = true;
                break;
            }
        }
        this.markActivity();
        this.searching = false;
        return found;
    }

    private void closeStreams() {
        if (this.closeCount++ > 0) {
            return;
        }
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        }
        catch (Throwable t) {
        }
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (Throwable t) {
        }
    }

    public final void disconnect() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }
        if (this.socketOutput != null) {
            try {
                this.socketOutput.close();
            }
            catch (Throwable t) {
            }
        }
        if (this.socketInput != null) {
            try {
                this.socketInput.close();
            }
            catch (Throwable t) {
            }
        }
        if (this.streamConnection != null) {
            try {
                this.streamConnection.close();
            }
            catch (Throwable t) {
            }
        }
        this.timeoutTimer = null;
        this.socketOutput = null;
        this.socketInput = null;
        this.streamConnection = null;
    }

    private void performRequest() {
        int code = 0;
        System.out.println(this.requestUrl);
        try {
            Monitor.beginConnect();
            this.connection = this.openConnection(this.requestUrl);
            this.setRequestHeaders();
            Monitor.endConnect();
            if (this.connection.getResponseCode() == HttpConnection.HTTP_OK) {
                this.inputStream = this.connection.openInputStream();
                if (this.textMode) {
                    code = this.readNumberFromLine(-1);
                } else {
                    this.readServerProperties();
                }
                this.succeeded = code == 0;
                securityErrorCount = 0;
            }
        }
        catch (Throwable t) {
            if (t instanceof SecurityException) {
                ++securityErrorCount;
            }
        }
        this.closeStreams();
        synchronized (this) {
            this.notify();
        }
    }

    public static String urlEncode(String text, boolean utf8) {
        String safeChars = "$-_.+!*'(),";
        StringBuffer buffer = new StringBuffer();
        byte[] bytes = Utils.encode(text, utf8);
        for (int i = 0; i < bytes.length; ++i) {
            int value = bytes[i];
            if (value == ' ') {
                buffer.append('+');
                continue;
            }
            if (value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z' || value >= '0' && value <= '9' || safeChars.indexOf((char)value) >= 0) {
                buffer.append((char)value);
                continue;
            }
            buffer.append("%");
            buffer.append(Utils.toHex(value, 2).toUpperCase());
        }
        return buffer.toString();
    }

    public static String encodeUrlComponent(String text) {
        return WebRequest.urlEncode(text, true);
    }

    public final boolean flushOutput() {
        try {
            this.socketOutput.flush();
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    public final int remainingBytes() {
        if (this.contentLength < 0) {
            return -1;
        }
        int remaining = this.contentLength - this.bytesRead;
        if (remaining < 0) {
            return -1;
        }
        return remaining;
    }

    private static String buildClientParams() {
        return new StringBuffer().append("id=").append(Core.getClientId()).append("&ver=").append(WebRequest.encodeUrlComponent(Settings.version)).append("&lan=").append(Strings.getLanguage()).append("&imei=").append(WebRequest.encodeUrlComponent(Settings.imei)).toString();
    }

    public static int readInt(byte[] data, int offset) {
        return (255 & data[offset + 0]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
    }

    public final String getErrorText() {
        if (this.providerMessage != null) {
            return new StringBuffer().append("\n\nProvider message:\n\n").append(this.providerMessage).toString();
        }
        return this.describeError(this.resultCode);
    }

    public final String describeError(int code) {
        if (this.providerMessage != null) {
            return Utils.truncate(this.providerMessage, 0, 200);
        }
        if (this.serverError != 0) {
            return new StringBuffer().append(" (C:").append(this.serverError).append(")").toString();
        }
        if (this.httpStatus != 0 && this.httpStatus != HttpConnection.HTTP_OK) {
            return new StringBuffer().append(" (H:").append(this.httpStatus).append(")").toString();
        }
        if (code != 0) {
            if (this.errorText != null) {
                return new StringBuffer().append(" (P:").append(code).append(")\n").append(this.errorText).toString();
            }
            if (this.errorDetail != null) {
                return new StringBuffer().append(" (P:").append(code).append(")\n").append(this.errorDetail).toString();
            }
            return new StringBuffer().append(" (P:").append(code).append(")").toString();
        }
        return "";
    }

    public static String getErrorMessage(int code) {
        if (code >= 20000) {
            return "";
        }
        switch (code) {
            case 0: {
                return "";
            }
            case 10004: {
                return new StringBuffer().append(Strings.get(209)).append(" 1").toString();
            }
            case 10005: {
                return new StringBuffer().append(Strings.get(76)).append(" 1").toString();
            }
            case 10006: {
                return new StringBuffer().append(Strings.get(76)).append(" 2").toString();
            }
            case 10008: {
                return new StringBuffer().append(Strings.get(274)).append(" 1").toString();
            }
            case 10009: {
                return new StringBuffer().append(Strings.get(274)).append(" 2").toString();
            }
            case 10003: {
                return new StringBuffer().append(Strings.get(274)).append(" 3").toString();
            }
            case 10007: {
                return new StringBuffer().append(Strings.get(76)).append(" 3").toString();
            }
            case 10024: {
                return new StringBuffer().append(Strings.get(76)).append(" 4").toString();
            }
            case 10016: {
                return new StringBuffer().append(Strings.get(76)).append(" 5").toString();
            }
            case 10020: {
                return new StringBuffer().append(Strings.get(274)).append(" 4").toString();
            }
            case 10021: {
                return new StringBuffer().append(Strings.get(274)).append(" 5").toString();
            }
            case 10022: {
                return new StringBuffer().append(Strings.get(274)).append(" 6").toString();
            }
            case 10023: {
                return new StringBuffer().append(Strings.get(274)).append(" 7").toString();
            }
            case 10010: {
                return new StringBuffer().append(Strings.get(276)).append(" 1").toString();
            }
            case 500: {
                return new StringBuffer().append(Strings.get(276)).append(" 2").toString();
            }
            case 502: {
                return "Wrong email, see settings->addresses->owner";
            }
            case 10017: {
                return new StringBuffer().append(Strings.get(209)).append(" 2a").toString();
            }
            case 10018: {
                return new StringBuffer().append(Strings.get(209)).append(" 2b").toString();
            }
            case 10019: {
                return new StringBuffer().append(Strings.get(209)).append(" 2c").toString();
            }
            case 10000: {
                return Strings.get(76);
            }
            case 10001: {
                return Strings.get(660);
            }
            case 10015: {
                return Strings.get(661);
            }
            case 10014: {
                return Strings.get(584);
            }
            case 10013: {
                return Strings.get(586);
            }
            case 10011: 
            case 10012: {
                return new StringBuffer().append(Strings.get(888)).append(": ").append(Strings.get(878)).toString();
            }
            case 10: {
                return Strings.get(770);
            }
            case 96: {
                return Strings.get(662);
            }
            case 97: {
                return Strings.get(663);
            }
            case 100: {
                return Strings.get(77);
            }
        }
        return new StringBuffer().append(Strings.get(275)).append(" ").append(code).toString();
    }

    public final String getResultMessage() {
        return WebRequest.getErrorMessage(this.resultCode);
    }

    public final String getFullErrorMessage() {
        if (!Core.showErrorDetails && !Core.debugMode && this.providerMessage == null) {
            return this.getResultMessage();
        }
        return new StringBuffer().append(this.getResultMessage()).append(this.getErrorText()).toString();
    }

    public static String errorMessageFor(int code, String message) {
        if (code == 10012) {
            return "@";
        }
        return WebRequest.describeFailure(code, message);
    }

    public static String describeFailure(int code, String message) {
        switch (code) {
            case 30: {
                return Strings.get(377);
            }
            case 99: {
                return Strings.get(103);
            }
        }
        return new StringBuffer().append(Strings.get(203)).append(":\n\n").append(message).toString();
    }

    public final boolean execute() {
        this.buildUrl();
        this.selectServer();
        this.setState(0);
        this.watchdogTimer = Scheduler.schedule(this, 1000, 1000);
        boolean post = this.query != null || this.postBody != null;
        this.hasBody = post;
        int result = 10000;
        attempts : for (int attempt = 0; attempt < 2; ++attempt) {
            boolean absolute = this.path.startsWith("http://");
            String url = absolute ? this.path : new StringBuffer().append(serverUrls[Core.serverIndex]).append(this.path).toString();
            this.fullUrl = new StringBuffer().append(url).append(this.query != null ? new StringBuffer().append("/").append(this.query).toString() : "").toString();
            System.out.println(this.fullUrl);
            this.timedOut = false;
            this.closeCount = 0;
            this.reading = false;
            this.processing = false;
            this.httpStatus = 0;
            this.serverError = 0;
            this.errorText = null;
            this.errorDetail = null;
            this.providerMessage = null;
            result = 10000;
            this.setState(0);
            boolean retry = false;
            try {
                Monitor.beginConnect();
                this.connection = this.openConnection(url);
                Monitor.endConnect();
                this.setState(this.postBody == null ? 1 : 0);
                this.setRequestHeaders();
                this.setCookieHeader();
                if (post) {
                    this.connection.setRequestMethod("POST");
                    if (!this.sendBody()) {
                        throw new IOException("Write POST");
                    }
                }
                this.setState(1);
                this.httpStatus = this.connection.getResponseCode();
                if (this.httpStatus != HttpConnection.HTTP_OK) {
                    result = this.httpStatus == HttpConnection.HTTP_NOT_FOUND ? 10009 : 10008;
                    throw new IOException(new StringBuffer().append("Response: ").append(this.httpStatus).toString());
                }
                this.markActivity();
                this.setState(2);
                this.readCookie();
                this.inputStream = this.connection.openInputStream();
                this.contentLength = (int)this.connection.getLength();
                this.bytesRead = 0;
                if (!this.cancelled && !this.timedOut) {
                    this.markActivity();
                    securityErrorCount = 0;
                    try {
                        if (this.listener != null) {
                            if (this.textMode) {
                                String firstLine = this.readLineDefault();
                                this.serverError = Utils.parseIntOr(firstLine, 10022);
                                if (this.serverError == 10022 && firstLine != null) {
                                    // the whole response is a message from the provider
                                    this.providerMessage = firstLine;
                                    String line;
                                    while ((line = this.readLineDefault()) != null) {
                                        this.providerMessage = new StringBuffer().append(this.providerMessage).append("\n").append(line).toString();
                                    }
                                }
                            }
                            if (this.serverError != 0) {
                                result = this.serverError;
                                if (this.serverError == 1000 || this.serverError == 1001 || this.serverError == 501) {
                                    retry = true;
                                }
                            } else {
                                this.processing = true;
                                result = this.listener.processResponse(this);
                                this.processing = false;
                                if (result < 0) {
                                    result = 10003;
                                }
                            }
                        } else {
                            this.body = this.readBody();
                            result = this.body != null ? 0 : 10003;
                        }
                    }
                    catch (Throwable t) {
                        System.out.println(new StringBuffer().append("webProcess ").append(t).toString());
                        result = t instanceof OutOfMemoryError ? 10015 : 10004;
                        this.errorText = t.getMessage();
                        this.errorDetail = t.toString();
                    }
                }
            }
            catch (Throwable t) {
                this.errorText = t.getMessage();
                this.errorDetail = t.toString();
                if (t instanceof SecurityException) {
                    result = securityErrorCount++ > 0 ? 10012 : 10011;
                }
                if (this.httpStatus != HttpConnection.HTTP_OK && result != 10012 && (result != 10009 || this.textMode)) {
                    retry = true;
                }
            }
            this.closeStreams();
            if (this.timedOut) {
                synchronized (this.stateLock) {
                    result = this.timeoutCode;
                }
            }
            if (this.finished || this.cancelled || this.completed) break;
            if (retry && !absolute && this.findWorkingServer(result)) {
                System.out.println(new StringBuffer().append("foundserver ").append(Core.serverIndex).toString());
                if (this.serverError != 1001) continue;
            }
            if (this.hasBody && (result == 10011 || result == 10012)) {
                this.hasBody = false;
                continue;
            }
            switch (result) {
                case 10000: 
                case 10005: 
                case 10006: 
                case 10007: 
                case 10008: 
                case 10024: {
                    if (WebRequest.checkMainServer(this.describeError(result))) continue attempts;
                    break attempts;
                }
            }
            break;
        }
        if (result == 10011) {
            result = 10012;
        }
        this.watchdogTimer.cancel();
        this.watchdogTimer = null;
        if (this.cancelled && !this.finished && !this.completed) {
            this.finished = true;
            this.notifyFinished(10002);
        }
        if (!this.finished && !this.completed) {
            if (result == 100) {
                WebRequest.openUpdatePage();
            } else {
                this.notifyFinished(result);
            }
        }
        synchronized (this.completionLock) {
            try {
                this.completionLock.notifyAll();
            }
            catch (Throwable t) {
            }
        }
        return result == 0;
    }

    public static String buildErrorReport(int reasonId) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Strings.get(853));
        buffer.append(": ");
        buffer.append(Strings.get(reasonId));
        buffer.append(".\n\n");
        buffer.append(Strings.get(877));
        return buffer.toString();
    }

    public static String getDefaultErrorReport() {
        return WebRequest.buildErrorReport(878);
    }

    public static String getBaseUrl() {
        return Core.useMapSite ? mapSiteUrl : Core.baseUrl;
    }

    public static int readInt24(byte[] data, int offset) {
        int high = 255 & data[offset + 0];
        int middle = 255 & data[offset + 1];
        int low = 255 & data[offset + 2];
        return low + (middle << 8) + (high << 16);
    }

    public static InputStream openResource(String name) {
        return CMidlet.instance.getClass().getResourceAsStream(name);
    }

    public static byte[] readResource(String name) {
        InputStream inputStream = WebRequest.openResource(name);
        if (inputStream == null) {
            return null;
        }
        byte[] data = null;
        try {
            int offset = 0;
            int length = inputStream.available();
            if (Settings.platform == 50 || Settings.countResourceBytes) {
                // available() cannot be trusted here: count the bytes, then reopen the resource
                byte[] skipBuffer = new byte[1024];
                int total = 0;
                int skipped;
                while ((skipped = inputStream.read(skipBuffer)) != -1) {
                    total += skipped;
                }
                length = total;
                inputStream.close();
                inputStream = WebRequest.openResource(name);
            }
            data = new byte[length];
            while (offset < length) {
                int read;
                if ((read = inputStream.read(data, offset, length - offset)) <= 0) {
                    data = null;
                    break;
                }
                offset += read;
            }
        }
        catch (Throwable t) {
            data = null;
        }
        try {
            inputStream.close();
        }
        catch (Throwable t) {}
        return data;
    }

    private String findSessionCookie() {
        try {
            for (int i = 0; i < 100; ++i) {
                int start;
                String header;
                if ((header = this.connection.getHeaderFieldKey(i)) == null) {
                    return null;
                }
                if (!header.equals("set-cookie")) continue;
                if ((header = this.connection.getHeaderField(i)) == null) {
                    return null;
                }
                if ((start = header.indexOf("ASPSESSIONID")) < 0) continue;
                int end = header.indexOf(';');
                if (end >= 0) {
                    return header.substring(start, end);
                }
                return header.substring(start);
            }
        }
        catch (IOException e) {
            return null;
        }
        return null;
    }

    public static int readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static int readShort(byte[] data, int offset) {
        int value = WebRequest.readUnsignedShort(data, offset);
        if (value >= 32768) {
            value -= 65536;
        }
        return value;
    }

    public static String readString(byte[] data, int offset, int length) {
        return Utils.decode(data, offset, length, true);
    }

    public static int readUnsignedByte(byte[] data, int offset) {
        return 255 & data[offset];
    }

    public static int readUnsigned24(byte[] data, int offset) {
        return (255 & data[offset + 0]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16);
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return (255 & data[offset + 0]) + ((255 & data[offset + 1]) << 8);
    }

    public static String stripPort(String address) {
        int colon = address.indexOf(':');
        if (colon < 0) {
            return address;
        }
        return address.substring(0, colon);
    }

    public static int parsePort(String address) {
        int colon = address.indexOf(':');
        if (colon < 0) {
            return 0;
        }
        return Utils.parseInt(address.substring(colon + 1));
    }

    public final void enableTimeoutNotify() {
        this.timeoutNotify = true;
    }

    private HttpConnection openConnection(String url) throws IOException {
        if (Core.proxyEnabled && Core.proxyHost.length() > 0) {
            return new MiniHttpConnection(url, Core.proxyHost);
        }
        if (this.hasBody) {
            return new MiniHttpConnection(url, null);
        }
        return (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
    }

    public static WebRequest connect(String url) throws Throwable {
        WebRequest webRequest = new WebRequest();
        webRequest.connectStream(url);
        return webRequest;
    }

    public final void connectStream(String url) throws Throwable {
        this.readCount = 0;
        try {
            this.timeoutTimer = Scheduler.schedule(this, 1000, 1000);
            Monitor.beginConnect();
            this.streamConnection = (StreamConnection)Connector.open(url, Connector.READ_WRITE, true);
            Monitor.endConnect();
            this.socketOutput = this.streamConnection.openOutputStream();
            this.socketInput = this.streamConnection.openInputStream();
            return;
        }
        catch (Throwable t) {
            this.disconnect();
            throw t;
        }
    }

    private void readServerProperties() {
        int lineCount = 0;
        while (lineCount < 16) {
            String line;
            if ((line = this.readLineDefault()) == null) {
                return;
            }
            if (line.startsWith("p:")) {
                mapSiteUrl = line.substring(2);
            }
            ++lineCount;
        }
    }

    public final char readChar() {
        String line;
        if ((line = this.readLineDefault()) != null && line.length() >= 1) {
            return line.charAt(0);
        }
        return '\u0000';
    }

    public final boolean readFully(byte[] buffer, int offset, int length) {
        this.reading = true;
        if (this.lastProgress == 0) {
            this.lastProgress = Utils.now();
            if (this.listener != null) {
                this.listener.onProgress(this, 0, length);
            }
        }
        try {
            int chunkSize = length / 20 > 4096 ? length / 20 : 4096;
            int progressInterval = this.contentLength > 30000 ? 500 : 200;
            int position = 0;
            while (position < length) {
                int read;
                if (this.cancelled || this.timedOut) {
                    this.reading = false;
                    return false;
                }
                this.markActivity();
                int size = length - position;
                if (size > chunkSize) {
                    size = chunkSize;
                }
                if (this.listener != null && Utils.now() - this.lastProgress >= progressInterval) {
                    if (!this.listener.onProgress(this, position, length)) {
                        this.cancelled = true;
                    }
                    this.lastProgress = Utils.now();
                }
                if ((read = this.inputStream.read(buffer, offset + position, size)) < 0) {
                    this.reading = false;
                    return false;
                }
                this.bytesRead += read;
                position += read;
            }
        }
        catch (Throwable t) {
            this.reading = false;
            return false;
        }
        if (this.listener != null && this.bytesRead == this.contentLength) {
            this.listener.onProgress(this, length, length);
        }
        this.reading = false;
        return !this.cancelled && !this.timedOut;
    }

    public final byte[] readBytes(int length) {
        byte[] buffer = new byte[length];
        if (!this.readFully(buffer, 0, length)) {
            return null;
        }
        return buffer;
    }

    public final byte[] readBody() {
        int remaining = this.remainingBytes();
        if (remaining < 0) {
            return null;
        }
        return this.readBytes(remaining);
    }

    public final int readNumberFromLine(int defaultValue) {
        return Utils.parseIntOr(this.readLineDefault(), defaultValue);
    }

    public final String readLine(boolean utf8) {
        ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
        this.reading = true;
        try {
            int value = this.inputStream.read();
            if (value == -1) {
                this.reading = false;
                return null;
            }
            do {
                ++this.bytesRead;
                if (value == '\n') break;
                if (value == '\r') continue;
                lineBuffer.write(value);
            } while ((value = this.inputStream.read()) != -1);
            byte[] data = lineBuffer.toByteArray();
            lineBuffer.close();
            this.reading = false;
            if (this.timedOut) {
                return null;
            }
            return Utils.decode(data, 0, data.length, utf8);
        }
        catch (Throwable t) {
            this.reading = false;
            return null;
        }
    }

    public final String readLineDefault() {
        return this.readLine(false);
    }

    public final String readUtf8Line() {
        return this.readLine(true);
    }

    public final int readBytesInto(int timeout, boolean stopAtLineEnd, byte[] buffer, int length) {
        try {
            int count = 0;
            if (timeout >= 0) {
                this.deadline = Utils.now() + timeout;
            }
            while (count < length) {
                if (this.cachedAvailable > 0) {
                    --this.cachedAvailable;
                }
                int value = -1;
                boolean expired = false;
                if (Settings.pollSocket && timeout >= 0) {
                    // wait for data until the deadline passes
                    while (true) {
                        if (this.deadline - Utils.now() < 0) {
                            expired = true;
                            break;
                        }
                        if (this.socketInput.available() > 0) break;
                        Utils.sleep(10);
                    }
                }
                if (!expired) {
                    value = this.socketInput.read();
                }
                if (value < 0) {
                    count = -1;
                    break;
                }
                ++this.readCount;
                if (stopAtLineEnd && (value <= 0 || value == '\n')) break;
                buffer[count++] = (byte)(value & 255);
            }
            this.deadline = 0;
            return count;
        }
        catch (Throwable t) {
            this.deadline = 0;
            return -1;
        }
    }

    public final String readChunk(int timeout) {
        byte[] buffer = new byte[256];
        int count = this.readBytesInto(timeout, true, buffer, 256);
        if (count < 0) {
            return null;
        }
        return new String(buffer, 0, count);
    }

    public void run() {
        if (this.requestUrl != null) {
            this.performRequest();
        } else {
            this.execute();
        }
    }

    private void selectServer() {
        String forced = CMidlet.instance.getAppProperty("AppForceServer");
        if (forced != null) {
            Core.forcedServer = Utils.parseInt(forced);
        }
        if (Core.forcedServer > 0) {
            Core.serverIndex = Core.forcedServer;
            return;
        }
        if (Core.alternateServers ? Core.serverIndex < 5 : Core.serverIndex >= 5) {
            Core.serverIndex = 0;
        }
        if (!serverChecked) {
            serverChecked = true;
            if (Core.serverIndex == 4) {
                Core.serverIndex = 0;
            }
            if (Core.serverFoundTime == 0 || Utils.now() - Core.serverFoundTime >= 21600000) {
                Core.serverIndex = 0;
            }
        }
        if (Core.serverIndex == 0) {
            Core.serverIndex = Utils.random(1, 3);
            if (Core.alternateServers) {
                Core.serverIndex += 4;
            }
            this.findWorkingServer(0);
            Core.saveSettings();
        }
    }

    public static void writeByte(byte[] data, int offset, int value) {
        data[offset + 0] = (byte)(value & 255);
    }

    public static void copyBytes(byte[] target, int offset, byte[] source) {
        System.arraycopy(source, 0, target, offset, source.length);
    }

    public static void copyRange(byte[] target, int offset, byte[] source, int sourceOffset, int length) {
        System.arraycopy(source, sourceOffset, target, offset, length);
    }

    private boolean setRequestHeaders() {
        StringBuffer buffer = new StringBuffer();
        try {
            this.connection.setRequestProperty("Connection", "Keep-Alive");
            buffer.setLength(0);
            buffer.append("MapClientMobile (");
            buffer.append(Settings.version);
            buffer.append(") (");
            buffer.append(Settings.platform);
            buffer.append(")");
            this.connection.setRequestProperty("X-User-Agent1", buffer.toString());
            this.connection.setRequestProperty("X-User-Agent2", Settings.userAgent2);
            this.connection.setRequestProperty("X-User-Agent3", Settings.userAgent3);
            buffer.setLength(0);
            if (Core.bluetoothAddress != null) {
                buffer.append("BT=");
                buffer.append(Core.bluetoothAddress);
                buffer.append(" DC=");
                buffer.append(Utils.toHex(Core.deviceClass, 6));
            }
            if (Core.commPort != null) {
                buffer.append("COMM=");
                buffer.append(Core.commPort);
            }
            if (Settings.locationApi) {
                buffer.append(" INT=LAPI");
            }
            if (Core.altLocationApi) {
                buffer.append(" INT=ALAPI");
            }
            if (Settings.internalGps) {
                buffer.append(" INT=");
                buffer.append(Settings.internalGpsName);
            }
            if (Settings.socketMode != 0) {
                buffer.append(" SOCK=");
                buffer.append(Settings.socketMode);
            }
            buffer.append(" SEL=");
            buffer.append(Core.gpsSelection);
            this.connection.setRequestProperty("X-GPS-Sensor", buffer.toString());
            this.connection.setRequestProperty("X-Ident", Core.getIdent());
            this.connection.setRequestProperty("X-Owner", Core.owner.email);
            this.connection.setRequestProperty("X-N4aParam", this.query != null ? this.query : "");
            this.connection.setRequestProperty("Accept", "application/octet-stream,application/geoversum,*/*");
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset + 0] = (byte)(value & 255);
        data[offset + 1] = (byte)(value >> 8 & 255);
        data[offset + 2] = (byte)(value >> 16 & 255);
        data[offset + 3] = (byte)(value >> 24 & 255);
    }

    protected final void notifyFinished(int code) {
        this.resultCode = code;
        this.completed = true;
        if (this.listener != null) {
            if (Core.delayResults) {
                Utils.sleep(2000);
            }
            try {
                this.listener.onFinished(this, code);
            }
            catch (Throwable t) {
                System.out.println(new StringBuffer().append("webFinished ").append(t).toString());
            }
            if (code != 0) {
                Core.logEvent(102, 1, new StringBuffer().append(this.describeError(code)).append(", ").append(this.fullUrl).toString());
            }
        }
    }

    public final void enableLongTimeout() {
        this.extendedTimeout = true;
    }

    public static void writeStringBytes(byte[] data, int offset, String text, int maxLength) {
        byte[] textBytes = Utils.toBytes(text);
        if (maxLength < 0 || maxLength > textBytes.length) {
            maxLength = textBytes.length;
        }
        System.arraycopy(textBytes, 0, data, offset, maxLength);
    }

    public final void setPostBody(byte[] data, int offset, int length) {
        this.postBody = data;
        this.postOffset = offset;
        this.postLength = length;
    }

    public static void writeShort(byte[] data, int offset, int value) {
        data[offset + 0] = (byte)(value & 255);
        data[offset + 1] = (byte)(value >> 8 & 255);
    }

    public final void startThread() {
        Utils.now();
        Threads.create(this).start();
    }

    public static boolean openUrl(String url, boolean addParams) {
        try {
            if (addParams) {
                url = new StringBuffer().append(url).append("?").append(WebRequest.buildClientParams()).toString();
            }
            System.out.println(url);
            CMidlet.instance.platformRequest(url);
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    public static void openUpdatePage() {
        WebRequest.openUrl("http://www.mapvendor.example/install/update", true);
        CMidlet.exit();
    }

    public static void runServerDiagnostics() {
        Runtime.getRuntime().gc();
        memoryLog[0] = (int)Runtime.getRuntime().freeMemory();
        if (diagnosticScreen == null) {
            diagnosticScreen = new DiagnosticScreen();
        }
        Monitor.show(diagnosticScreen);
        Runnable runnable = new Runnable(){

            public final void run() {
                WebRequest.runServerDiagnosticsTask();
            }

        };
        Threads.create(runnable).start();
    }

    public static void runServerDiagnosticsTask() {
        diagnosticScreen.addLine("MainServer:");
        Runtime.getRuntime().gc();
        memoryLog[1] = (int)Runtime.getRuntime().freeMemory();
        diagnosticScreen.addLine(WebRequest.checkMainServer(null) ? "  OK" : "  FAILED");
        Runtime.getRuntime().gc();
        memoryLog[2] = (int)Runtime.getRuntime().freeMemory();
        for (int index = 1; index <= 4; ++index) {
            diagnosticScreen.addLine(new StringBuffer().append("Server").append(index).append(":").toString());
            diagnosticScreen.addLine(WebRequest.checkServerIndex(index, null) ? "  OK" : "  FAILED");
            Runtime.getRuntime().gc();
            memoryLog[2 + index] = (int)Runtime.getRuntime().freeMemory();
        }
        for (int index = 0; index <= 6; ++index) {
            diagnosticScreen.addLine(new StringBuffer().append("M[").append(index).append("] ").append(memoryLog[index]).toString());
        }
        diagnosticScreen.addLine("DONE!");
        diagnosticScreen = null;
    }

    public final void onTimer(Timer timer) {
        if (timer == this.watchdogTimer) {
            this.onWatchdog();
        }
        if (timer == this.timeoutTimer) {
            this.checkTimeout(timer);
        }
    }

    private void checkTimeout(Timer timer) {
        if (this.deadline != 0 || this.aborted) {
            if (this.deadline - Utils.now() < 0 || this.aborted) {
                timer.cancel();
                this.disconnect();
            }
        }
    }

    public final void onWatchdog() {
        if (!this.finished && !this.timedOut) {
            if (this.cancelled) {
                this.finished = true;
                this.notifyFinished(10002);
                if (!Settings.keepOpenOnCancel) {
                    this.closeStreams();
                }
            }
            if (this.searching) {
                return;
            }
            synchronized (this.stateLock) {
                if (!this.timedOut) {
                    int allowed = this.timeoutNotify ? (this.timeoutLevel == 0 ? 60000 : (this.timeoutLevel == 1 ? 30000 : 20000)) : 60000;
                    if (this.extendedTimeout && this.timeoutLevel < 2) {
                        allowed = 120000;
                    }
                    if (Utils.now() - this.lastActivity < allowed) {
                        return;
                    }
                    int code = this.timeoutLevel == 0 ? 10005 : (this.timeoutLevel == 1 ? 10006 : (this.reading ? 10024 : (!this.processing ? 10007 : 10023)));
                    this.timeoutCode = code;
                    this.timedOut = true;
                    if (this.timeoutNotify) {
                        this.notifyFinished(code);
                    }
                    if (!Settings.keepOpenOnCancel) {
                        this.closeStreams();
                    }
                }
            }
        }
    }

    public final void markActivity() {
        this.lastActivity = Utils.now();
    }

    private boolean readCookie() {
        String sessionCookie;
        if ((sessionCookie = this.findSessionCookie()) == null) {
            return false;
        }
        cookie = sessionCookie;
        return true;
    }

    private boolean sendBody() {
        boolean ok = true;
        byte[] data;
        int length;
        int offset;
        OutputStream outputStream;
        try {
            if (this.postBody != null) {
                data = this.postBody;
                length = this.postLength;
                offset = this.postOffset;
                this.connection.setRequestProperty("Content-Type", "application/octet-stream");
            } else {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);
                PrintStream printStream = new PrintStream(byteStream);
                printStream.print(this.query);
                printStream.flush();
                data = byteStream.toByteArray();
                length = data.length;
                offset = 0;
                printStream.close();
                byteStream.close();
                this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            this.connection.setRequestProperty("XContent-Length", String.valueOf(length));
            if (this.connection instanceof MiniHttpConnection) {
                this.connection.setRequestProperty("Content-Length", String.valueOf(length));
            }
            outputStream = this.connection.openOutputStream();
        }
        catch (IOException e) {
            return false;
        }
        try {
            int lastUpdate = Utils.now();
            if (this.listener != null && this.postBody != null) {
                this.listener.onProgress(this, 0, length);
            }
            int chunkSize = length / 20 > 4096 ? length / 20 : 4096;
            int written = 0;
            while (written < length) {
                if (this.cancelled || this.timedOut) {
                    ok = false;
                    break;
                }
                this.markActivity();
                int size = length - written;
                if (size > chunkSize) {
                    size = chunkSize;
                }
                if (this.listener != null && this.postBody != null && Utils.now() - lastUpdate >= 200) {
                    if (!this.listener.onProgress(this, written, length)) {
                        this.cancelled = true;
                    }
                    lastUpdate = Utils.now();
                }
                outputStream.write(data, offset + written, size);
                written += size;
            }
            if (this.listener != null) {
                this.listener.onProgress(this, length, length);
            }
        }
        catch (IOException e) {
            ok = false;
        }
        if (!(this.connection instanceof MiniHttpConnection)) {
            try {
                outputStream.flush();
                outputStream.close();
            }
            catch (IOException e) {}
        }
        return ok;
    }

    public final boolean writeBytes(byte[] data, int offset, int length) {
        try {
            this.socketOutput.write(data, offset, length);
            this.socketOutput.flush();
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    public final boolean writeBytesNoFlush(byte[] data, int offset, int length) {
        try {
            this.socketOutput.write(data, offset, length);
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    public final boolean writeString(String text) {
        byte[] data;
        if ((data = Utils.toBytes(text)) == null) {
            return false;
        }
        return this.writeBytes(data, 0, data.length);
    }

    static {
        WebRequest.serverUrls = new String[]{null, "http://server1.mapvendor.example:80", "http://server2.mapvendor.example:80", "http://server3.mapvendor.example:80", "http://server4.mapvendor.example:8080", "http://server11.mapvendor.example:8081", "http://server12.mapvendor.example:8082", "http://server13.mapvendor.example:8083", "http://server4.mapvendor.example:8088", "http://192.168.50.61", "http://192.168.0.63", "http://192.168.50.10", "http://192.168.0.122"};
        memoryLog = new int[8];
    }
}
