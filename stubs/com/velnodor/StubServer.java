package com.velnodor;

/*
 * Stand-in for the app's own server, which can't be had. Written from the client's calls:
 * SocketClient's framing, key exchange and encryption, and the message types that LiveMapService
 * sends and the replies it reads. Everything is kept in memory and computed from what the clients
 * sent. Run: java --add-exports java.base/sun.security.provider=ALL-UNNAMED com.velnodor.StubServer
 * [adsFile] [port]; each line typed on standard input goes to every connected user as an
 * announcement ("Title|Text", or just the text). On Java 9+ SpongyCastle 1.58 at provider position 1
 * can seed its random only with that export; without it no key pair can be made and frames stay plain.
 */

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class StubServer {

    //how far (metres) users, pins, ads and discussions are found from a search point
    static final double RADIUS = 10000;

    //the fixed IV that SocketClient uses
    private static final byte[] IV = new byte[]{0x15, 0x13, 0x15, 0x13, 0x15, 0x13, 0x15, 0x13, 0x15, 0x0F, 0x15, 0x13, 0x15, 0x13, 0x15, 0x13};

    static {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private final ServerSocket serverSocket;
    private Thread acceptThread;

    //state
    final List<Advertisement> ads = new ArrayList<>();
    final List<Connection> connections = new CopyOnWriteArrayList<>();
    final Map<String, Connection> users = new ConcurrentHashMap<>();
    final Map<String, SearchContainer> searches = new ConcurrentHashMap<>();
    final Map<String, ChatRoom> chats = new ConcurrentHashMap<>();
    final Map<String, CommentThread> discussions = new ConcurrentHashMap<>();
    final Map<String, CommentThread> pins = new ConcurrentHashMap<>();
    final List<Report> reports = new CopyOnWriteArrayList<>();
    final Map<String, Integer> adClicks = new ConcurrentHashMap<>();
    final Map<String, Integer> adLinkClicks = new ConcurrentHashMap<>();
    private int discussionCount = 0;
    private int chatCount = 0;
    //chat ids stay apart from those of an earlier run that clients still keep
    private final long started = System.currentTimeMillis();

    //a chat: members by number (0 = host), "" for one who is out
    static class ChatRoom {
        final String title;
        final ArrayList<String> members = new ArrayList<>();
        Message lastMessage;

        ChatRoom(String title) {
            this.title = title;
        }
    }

    //a discussion or a pin with its media, comments, votes and followers
    static class CommentThread {
        final String ownerID;
        Discussion discussion;
        Pin pin;
        byte[] media;
        boolean video;
        final ArrayList<Comment> comments = new ArrayList<>();
        final Map<String, Integer> numbers = new HashMap<>();
        int nextNumber = 1;
        final Map<String, Integer> votes = new HashMap<>();
        final Set<String> followers = new HashSet<>();

        CommentThread(String ownerID) {
            this.ownerID = ownerID;
            numbers.put(ownerID, 0);
            followers.add(ownerID);
        }

        int vote(String userID) {
            Integer vote = votes.get(userID);
            return vote == null ? 0 : vote;
        }

        //the sum of the other users' votes
        int score(String userID) {
            int score = 0;
            for (Map.Entry<String, Integer> entry : votes.entrySet()) {
                if (!entry.getKey().equals(userID)) {
                    score += entry.getValue();
                }
            }
            return score;
        }
    }

    public StubServer(int port, String adsFile) throws IOException {
        if (adsFile != null && new File(adsFile).exists()) {
            for (String line : Files.readAllLines(new File(adsFile).toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    ads.add(new Advertisement(line));
                }
            }
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public void start() {
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Connection connection = new Connection(serverSocket.accept());
                        connections.add(connection);
                        Thread thread = new Thread(connection);
                        thread.setDaemon(true);
                        thread.start();
                    }
                } catch (IOException e) {
                }
            }
        });
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void close() {
        try {
            serverSocket.close();
            //the port is closed only once the accept thread has left accept(); until then some
            //machines still take connections on it
            acceptThread.join();
        } catch (IOException | InterruptedException e) {
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 1 ? Integer.parseInt(args[1]) : 1111,
                args.length > 0 ? args[0] : null);
        server.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.isEmpty()) {
                server.announce(line);
            }
        }
        server.acceptThread.join();
    }

    //"Title|Text" splits at the first '|'; otherwise the whole line is the text
    void announce(String line) {
        int bar = line.indexOf('|');
        String title = bar >= 0 ? line.substring(0, bar) : "Announcement";
        String text = bar >= 0 ? line.substring(bar + 1) : line;
        for (Connection connection : users.values()) {
            connection.send(new SocketMessage("announce", title, "", text));
        }
    }

    //one client: handshake, framing and encryption as SocketClient does them
    class Connection implements Runnable {
        final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        volatile String userID;
        private KeyPair keyPair;
        private SecretKey secretKey;
        volatile boolean ready = false;
        volatile boolean partnerReady = false;
        //both sides are ready: every frame both ways is encrypted
        volatile boolean encrypted = false;
        private final List<SocketMessage> queue = new ArrayList<>();

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        @Override
        public void run() {
            try {
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "SC");
                    generator.initialize(ECNamedCurveTable.getParameterSpec("secp256r1"));
                    keyPair = generator.generateKeyPair();
                    send(new SocketMessage("publicKey", "", "", "", keyPair.getPublic().getEncoded()));
                } catch (GeneralSecurityException e) {
                    //as in SocketClient, a failed key generation leaves the connection plain
                }
                while (!socket.isClosed()) {
                    int length = in.readInt();
                    if (length == 0) {
                        continue; //keep-alive
                    }
                    byte[] content = new byte[length];
                    in.readFully(content);
                    byte[] attachment = null;
                    int attachmentLength = in.readInt();
                    if (attachmentLength > 0) {
                        attachment = new byte[attachmentLength];
                        in.readFully(attachment);
                    }
                    if (secretKey != null) {
                        //a frame that fails authentication was sent plain before the client saw our keyReady
                        byte[] plain = crypt(Cipher.DECRYPT_MODE, content);
                        if (plain != null) {
                            content = plain;
                            if (attachment != null) {
                                attachment = crypt(Cipher.DECRYPT_MODE, attachment);
                            }
                        }
                    }
                    SocketMessage message = new SocketMessage(new String(content, StandardCharsets.UTF_8));
                    message.attachment = attachment;
                    if (message.type == null) {
                        break; //the stream is out of step: drop the connection, the client reconnects
                    }
                    receive(message);
                }
            } catch (Exception e) {
            } finally {
                close();
            }
        }

        private void receive(SocketMessage message) throws GeneralSecurityException {
            switch (message.type) {
                case "publicKey":
                    if (keyPair != null && secretKey == null && message.attachment != null) {
                        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "SC");
                        agreement.init(keyPair.getPrivate());
                        agreement.doPhase(KeyFactory.getInstance("ECDH", "SC")
                                .generatePublic(new X509EncodedKeySpec(message.attachment)), true);
                        secretKey = agreement.generateSecret("AES");
                        keyReady(true);
                    }
                    break;
                case "keyReady":
                    keyReady(false);
                    break;
                case "ident":
                    userID = message.sender;
                    users.put(userID, this);
                    break;
                case "end":
                    send(new SocketMessage("endEcho", "", "", ""));
                    close();
                    break;
                case "endEcho":
                    close();
                    break;
                default:
                    handle(this, message);
            }
        }

        //ours: our keyReady goes out (plain); else the client's came in. Once both, frames are encrypted
        private synchronized void keyReady(boolean ours) {
            if (ours) {
                ready = true;
                write(new SocketMessage("keyReady", "", "", ""), false);
            } else {
                partnerReady = true;
            }
            if (ready && partnerReady && !encrypted) {
                //the client marks itself ready only after its keyReady is out: give it a moment
                new Timer(true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (Connection.this) {
                            encrypted = true;
                            for (SocketMessage message : queue) {
                                write(message, true);
                            }
                            queue.clear();
                        }
                    }
                }, 50);
            }
        }

        //the client decrypts once it has our keyReady and has sent its own: hold frames till then
        synchronized void send(SocketMessage message) {
            if (ready && !encrypted) {
                queue.add(message);
            } else {
                write(message, encrypted);
            }
        }

        private void write(SocketMessage message, boolean encrypt) {
            byte[] content = message.toString().getBytes(StandardCharsets.UTF_8);
            byte[] attachment = message.attachment;
            if (encrypt) {
                content = crypt(Cipher.ENCRYPT_MODE, content);
                if (attachment != null) {
                    attachment = crypt(Cipher.ENCRYPT_MODE, attachment);
                }
            }
            try {
                out.writeInt(content.length);
                out.write(content);
                if (attachment != null) {
                    out.writeInt(attachment.length);
                    out.write(attachment);
                } else {
                    out.writeInt(0);
                }
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        //AES/GCM with the shared secret; null when the bytes do not authenticate
        private byte[] crypt(int mode, byte[] bytes) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SC");
                cipher.init(mode, secretKey, new IvParameterSpec(IV));
                return cipher.doFinal(bytes);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
            connections.remove(this);
            if (userID != null) {
                users.remove(userID, this);
            }
        }
    }

    private void sendTo(String userID, SocketMessage message) {
        Connection connection = users.get(userID);
        if (connection != null) {
            connection.send(message);
        }
    }

    //every request after the handshake
    private synchronized void handle(Connection connection, SocketMessage message) {
        String user = connection.userID != null ? connection.userID : message.sender;
        String target = message.target;
        switch (message.type) {
            //search
            case "search": {
                SearchContainer container = new SearchContainer(message.content);
                searches.put(user, container);
                connection.send(searchResults(user, container, container.latitude, container.longitude, null));
                break;
            }
            case "specificSearch": {
                double[] point = point(message.content);
                connection.send(searchResults(user, searches.getOrDefault(user, new SearchContainer()),
                        point[0], point[1], target));
                break;
            }
            case "searchArea": {
                double[] point = point(message.content);
                connection.send(searchResults(user, searches.getOrDefault(user, new SearchContainer()),
                        point[0], point[1], null));
                break;
            }

            //chats
            case "startChat": {
                ChatObject chat = new ChatObject(message.content);
                ChatRoom room = new ChatRoom(chat.title);
                room.members.add(user);
                room.members.add(target);
                room.lastMessage = chat.lastMessage;
                String chatID = started + "-" + (++chatCount);
                chats.put(chatID, room);
                connection.send(receiveChat(chatID, room, 0, false));
                sendTo(target, receiveChat(chatID, room, 1, true));
                break;
            }
            case "joinChat": {
                ChatRoom room = chats.get(target);
                String added = message.content;
                if (room != null && room.members.contains(user) && !added.isEmpty()
                        && !room.members.contains(added)) {
                    room.members.add(added);
                    sendTo(added, receiveChat(target, room, room.members.size() - 1, true));
                }
                break;
            }
            case "sendMsg": {
                ChatRoom room = chats.get(target);
                if (room != null && room.members.contains(user)) {
                    room.lastMessage = new Message(message.content);
                    for (String member : room.members) {
                        if (!member.isEmpty() && !member.equals(user)) {
                            sendTo(member, new SocketMessage("receiveMsg", target, "", message.content));
                        }
                    }
                }
                break;
            }
            case "requestChatList": {
                ChatRoom room = chats.get(message.content);
                if (room != null && room.members.contains(user)) {
                    connection.send(new SocketMessage("receiveChatList", message.content, "",
                            String.join(",", room.members)));
                }
                break;
            }
            case "remove": {
                ChatRoom room = chats.get(message.content);
                if (room != null && room.members.get(0).equals(user) && !target.isEmpty()
                        && room.members.indexOf(target) > 0) {
                    leave(message.content, room, target);
                }
                break;
            }
            case "leaveChat": {
                ChatRoom room = chats.get(target);
                if (room != null && room.members.contains(user)) {
                    leave(target, room, user);
                }
                break;
            }
            case "endChat": {
                ChatRoom room = chats.get(target);
                if (room != null && room.members.get(0).equals(user)) {
                    chats.remove(target);
                    for (String member : room.members) {
                        if (!member.isEmpty()) {
                            sendTo(member, new SocketMessage("leaveChat", target, "", ""));
                        }
                    }
                }
                break;
            }
            case "checkChat": {
                ChatRoom room = chats.get(target);
                if (room == null || !room.members.contains(user)) {
                    connection.send(new SocketMessage("leaveChat", target, "", ""));
                }
                break;
            }

            //discussions
            case "postDiscussion":
            case "postDiscussionImg": {
                Discussion discussion = new Discussion(message.content);
                discussion.discussionID = user + "," + (++discussionCount);
                discussion.hasMedia = message.attachment != null;
                CommentThread thread = new CommentThread(user);
                thread.discussion = discussion;
                thread.media = message.attachment;
                discussions.put(discussion.discussionID, thread);
                break;
            }
            case "requestDiscussions": {
                double[] point = point(message.content);
                ArrayList<Discussion> nearby = new ArrayList<>();
                for (CommentThread thread : discussions.values()) {
                    if (distance(point[0], point[1], thread.discussion.latitude, thread.discussion.longitude) <= RADIUS) {
                        nearby.add(discussionView(thread, user));
                    }
                }
                connection.send(new SocketMessage("receiveDiscussions", "", "", new DiscussionList(nearby).toString()));
                break;
            }
            case "requestDiscussionThread": {
                CommentThread thread = discussions.get(target);
                if (thread == null) {
                    connection.send(new SocketMessage("discussionDeleted", target, "", ""));
                } else {
                    connection.send(new SocketMessage("receiveDiscussionThread", "", "",
                            new DiscussionThread(discussionView(thread, user),
                                    thread.followers.contains(user), thread.comments).toString()));
                }
                break;
            }
            case "requestDiscussionPic": {
                CommentThread thread = discussions.get(target);
                connection.send(new SocketMessage("receiveDiscussionPic", "", "", target,
                        thread == null ? null : thread.media));
                break;
            }

            //pins
            case "dropImgPin":
            case "dropVidPin": {
                Pin pin = new Pin(message.content);
                pin.hostID = user;
                CommentThread thread = new CommentThread(user);
                thread.pin = pin;
                thread.media = message.attachment;
                thread.video = message.type.equals("dropVidPin");
                pins.put(user, thread);
                break;
            }
            case "requestPinThread": {
                CommentThread thread = livePin(target);
                if (thread == null) {
                    connection.send(new SocketMessage("pinDeleted", target, "", ""));
                } else {
                    connection.send(new SocketMessage("receivePinThread", "", "",
                            new PinThread(pinView(thread, user), thread.followers.contains(user),
                                    thread.comments).toString()));
                }
                break;
            }
            case "requestPinMedia": {
                CommentThread thread = livePin(target);
                if (thread == null) {
                    connection.send(new SocketMessage("pinDeleted", target, "", ""));
                } else {
                    connection.send(new SocketMessage(thread.video ? "receivePinVid" : "receivePinPic", "", "",
                            target, thread.media));
                }
                break;
            }

            //comments, votes, follows
            case "postComment": {
                Comment comment = new Comment(message.content);
                CommentThread thread = thread(comment.discussionID);
                if (thread == null) {
                    connection.send(new SocketMessage(comment.discussionID.contains(",") ? "discussionDeleted"
                            : "pinDeleted", comment.discussionID, "", ""));
                    break;
                }
                Integer number = thread.numbers.get(user);
                if (number == null) {
                    number = thread.nextNumber++;
                    thread.numbers.put(user, number);
                }
                comment.ID = number;
                comment.senderID = user;
                comment.time = new Date();
                thread.comments.add(comment);
                for (String follower : thread.followers) {
                    if (!follower.equals(user)) {
                        sendTo(follower, new SocketMessage("notifyComment", comment.discussionID, "", comment.comment));
                    }
                }
                break;
            }
            case "vote": {
                CommentThread thread = thread(target);
                if (thread != null) {
                    int vote = Integer.signum(Integer.parseInt(message.content));
                    if (vote == 0) {
                        thread.votes.remove(user);
                    } else {
                        thread.votes.put(user, vote);
                    }
                }
                break;
            }
            case "updateThreadNotify": {
                CommentThread thread = thread(target);
                if (thread != null) {
                    if (message.content.equals("1")) {
                        thread.followers.add(user);
                    } else {
                        thread.followers.remove(user);
                    }
                }
                break;
            }

            //reports, ads, data
            case "report":
                reports.add(new Report(message.content));
                break;
            case "clickAd":
                adClicks.merge(target, 1, Integer::sum);
                break;
            case "clickAdLink":
                adLinkClicks.merge(target, 1, Integer::sum);
                break;
            case "deleteData":
                deleteData(user);
                connection.send(new SocketMessage("dataDeleted", "", "", ""));
                break;
        }
    }

    private SocketMessage searchResults(String user, SearchContainer container, double latitude, double longitude,
                                        String query) {
        List<String> wanted = query != null ? Collections.singletonList(query) : container.queries;
        SearchResults results = new SearchResults();
        if (container.showUserMatches) {
            for (Map.Entry<String, SearchContainer> entry : searches.entrySet()) {
                SearchContainer other = entry.getValue();
                if (entry.getKey().equals(user)
                        || distance(latitude, longitude, other.latitude, other.longitude) > RADIUS) {
                    continue;
                }
                ArrayList<String> queries = new ArrayList<>();
                ArrayList<String> descriptions = new ArrayList<>();
                for (int i = 0; i < other.queries.size(); i++) {
                    if (isPublic(other, i) && containsIgnoreCase(wanted, other.queries.get(i))) {
                        queries.add(other.queries.get(i));
                        descriptions.add(other.descriptions.get(i));
                    }
                }
                if (!queries.isEmpty()) {
                    results.userMatches.add(new UserMatch(queries, descriptions, entry.getKey(),
                            other.latitude, other.longitude));
                }
            }
        }
        if (container.showPins) {
            for (CommentThread thread : pins.values()) {
                if (livePin(thread.ownerID) != null
                        && distance(latitude, longitude, thread.pin.latitude, thread.pin.longitude) <= RADIUS
                        && (query == null || mentions(thread.pin, query))) {
                    results.pins.add(pinView(thread, user));
                }
            }
        }
        for (Advertisement ad : ads) {
            if (distance(latitude, longitude, ad.latitude, ad.longitude) <= RADIUS) {
                results.advertisements.add(ad);
            }
        }
        for (SearchContainer other : searches.values()) {
            for (int i = 0; i < other.queries.size(); i++) {
                if (isPublic(other, i) && !results.suggestions.contains(other.queries.get(i))) {
                    results.suggestions.add(other.queries.get(i));
                }
            }
        }
        return new SocketMessage("searchResults", "", "", results.toString());
    }

    private static boolean isPublic(SearchContainer container, int index) {
        return index < container.publicToggles.size() && Boolean.TRUE.equals(container.publicToggles.get(index));
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String item : list) {
            if (item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    //a pin matches a query through one of its tags or its description
    private static boolean mentions(Pin pin, String query) {
        String word = query.startsWith("#") ? query.substring(1) : query;
        return containsIgnoreCase(pin.tags, word)
                || pin.description.toLowerCase().contains(query.toLowerCase());
    }

    //"lat,lng"
    private static double[] point(String content) {
        String[] parts = content.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    //haversine, in metres
    static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private SocketMessage receiveChat(String chatID, ChatRoom room, int myID, boolean unRead) {
        return new SocketMessage("receiveChat", "", "",
                new ChatObject(room.title, chatID, unRead, myID, room.lastMessage).toString());
    }

    //the member's slot becomes "" and they are told; a chat with nobody left is gone
    private void leave(String chatID, ChatRoom room, String member) {
        room.members.set(room.members.indexOf(member), "");
        sendTo(member, new SocketMessage("leaveChat", chatID, "", ""));
        if (String.join("", room.members).isEmpty()) {
            chats.remove(chatID);
        }
    }

    //a pin whose end time has not passed
    private CommentThread livePin(String hostID) {
        CommentThread thread = hostID == null ? null : pins.get(hostID);
        return thread != null && thread.pin.endTime.after(new Date()) ? thread : null;
    }

    //a discussion id holds a ',', a pin (host) id does not
    private CommentThread thread(String id) {
        if (id != null && id.contains(",")) {
            return discussions.get(id);
        }
        return livePin(id);
    }

    //a copy as one user sees it: their own vote, the others' score, the comment count
    private Discussion discussionView(CommentThread thread, String user) {
        Discussion discussion = new Discussion(thread.discussion.toString());
        discussion.vote = thread.vote(user);
        discussion.score = thread.score(user);
        discussion.replyCount = thread.comments.size();
        return discussion;
    }

    private Pin pinView(CommentThread thread, String user) {
        Pin pin = new Pin(thread.pin.toString());
        pin.vote = thread.vote(user);
        pin.score = thread.score(user);
        pin.replyCount = thread.comments.size();
        return pin;
    }

    private void deleteData(final String user) {
        searches.remove(user);
        pins.remove(user);
        discussions.values().removeIf(thread -> thread.ownerID.equals(user));
        List<CommentThread> threads = new ArrayList<>(discussions.values());
        threads.addAll(pins.values());
        for (CommentThread thread : threads) {
            thread.comments.removeIf(comment -> user.equals(comment.senderID));
            thread.numbers.remove(user);
            thread.votes.remove(user);
            thread.followers.remove(user);
        }
        for (ChatRoom room : chats.values()) {
            Collections.replaceAll(room.members, user, "");
        }
        chats.values().removeIf(room -> String.join("", room.members).isEmpty());
    }
}
