/*
 * Turns server JSON into Realm MessageBean and ChatSessionModel rows, and queries them back,
 * always filtering by the logged-in user's id in has_usrid. Importing messages upserts the whole
 * batch, then calls refreshLastMessage for each sender so that sender's session takes its
 * lastmessage_ts from the newest stored message. Importing sessions first copies unread and
 * lastmessage_ts from the stored rows, because parserChatSession never sets them. Each write opens
 * its own executeTransaction, so callers must not already be inside a transaction on the same
 * Realm, since Realm does not nest them.
 */
package com.alnenia.swingers.dating.threefun.business.chat.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quavimex.android.bean.profile.PhotoBean;
import com.alnenia.swingers.dating.threefun.api.bean.UserProfileBean;
import com.alnenia.swingers.dating.threefun.realm.model.ChatSessionModel;
import com.alnenia.swingers.dating.threefun.realm.model.MessageBean;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @描述:     聊天的帮助类
 */

public class ChatHelper {

    /**
     * Every element is parsed with isComMeg true. For messages from senders "a", "a" and "b",
     * profidmap ends as {a:2, b:1} and messageidlist holds the three ids in array order.
     */
    public static void parserMessageList(final Realm myRealm, final String hasUserId, String data, final onParserMessageListListener listener) {
        JSONArray jsonArray = JSON.parseArray(data);
        int length = jsonArray.size();
        Map<String, Integer> profidmap = new HashMap<>();
        final List<MessageBean> list = new ArrayList<>();
        List<String> messageidlist = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            MessageBean mb = ChatHelper.parserMessageBean(true, hasUserId, jsonArray.getJSONObject(i));
            messageidlist.add(mb.getMessage_id());
            list.add(mb);
            String profid = mb.getProf_id();
            // Counts messages per sender; the map's keys are the distinct senders used for the
            // session refresh below.
            if (profidmap.containsKey(profid)) {
                int count = profidmap.get(profid);
                count++;
                profidmap.put(profid, count);
            } else {
                profidmap.put(profid, 1);
            }
        }
        // The whole batch is stored in one transaction, so a failure part way through stores none
        // of it.
        myRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(list);
            }
        });
        // 消息入库后再刷新会话的最后消息时间
        for (Map.Entry<String, Integer> entry : profidmap.entrySet()) {
            // Runs once per distinct sender, however many messages that sender had, and each call
            // opens its own transaction.
            refreshLastMessage(myRealm, hasUserId, entry.getKey());
        }

        // The listener is optional and is called only after all writes, with the sender counts
        // first and then the message ids.
        if (listener != null) {
            listener.onParserProfidList(profidmap);
            listener.onParserMessageList(messageidlist);
        }
    }

    public interface onParserMessageListListener {
        void onParserProfidList(Map<String, Integer> profidmap);

        void onParserMessageList(List<String> messageidlist);
    }

    /**
     * Does nothing when no session exists for this pair, or when the pair has no stored messages.
     * Otherwise it sets lastmessage_ts from the first row of a query sorted by ts descending. A ts
     * that Long.valueOf cannot parse throws inside the transaction, which cancels it.
     */
    public static void refreshLastMessage(final Realm realm, final String hasUserId, final String profId) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                ChatSessionModel chatSessionModel = realm.where(ChatSessionModel.class).equalTo("has_usrid", hasUserId).equalTo("usr_id", profId).findFirst();
                if (chatSessionModel != null) {
                    RealmResults<MessageBean> realmResults = realm.where(MessageBean.class).equalTo("has_usrid", hasUserId).equalTo("prof_id", profId).sort("ts", Sort.DESCENDING).findAll();
                    if (realmResults != null && !realmResults.isEmpty()) {
                        chatSessionModel.setLastmessage_ts(Long.valueOf(realmResults.first().getTs()));
                    }
                }
            }
        });
    }

    /**
     * Fields whose key is missing keep the MessageBean defaults, and getIntValue gives 0 for a
     * null value. Every message parsed here is marked with status 3, whatever the JSON holds.
     */
    public static MessageBean parserMessageBean(boolean isComMeg, String hasUserId, JSONObject jsonObject) {
        MessageBean message = new MessageBean();
        message.setComMeg(isComMeg);
        message.setMessagestatus(3); //初始化，将发送状态标志为已发送
        message.setHas_usrid(hasUserId);
        if (jsonObject.containsKey("type"))
            message.setType(jsonObject.getIntValue("type"));
        if (jsonObject.containsKey("message_id"))
            message.setMessage_id(jsonObject.getString("message_id"));
        if (jsonObject.containsKey("message"))
            message.setMessage(jsonObject.getString("message"));
        if (jsonObject.containsKey("prof_id"))
            message.setProf_id(jsonObject.getString("prof_id"));
        if (jsonObject.containsKey("command"))
            message.setCommand(jsonObject.getString("command"));
        if (jsonObject.containsKey("ts"))
            message.setTs(jsonObject.getString("ts"));
        if (jsonObject.containsKey("version"))
            message.setVersion(jsonObject.getIntValue("version"));

        return message;
    }

    /**
     * 返回ChatSessionModel
     */
    public static RealmResults<ChatSessionModel> parserChatSessionList(final Realm realm, final String hasUserId, String data) {
        // A null parse result returns null before anything is read or written.
        JSONArray jsonArray = JSON.parseArray(data);
        if (jsonArray == null) return null;
        int length = jsonArray.size();
        final List<ChatSessionModel> list = new ArrayList<>();
        // Indexes the stored sessions of this user by usr_id, so each server entry can find its
        // local counterpart in one lookup.
        RealmResults<ChatSessionModel> currentList = getAllChatSessionByCurrentLoginUser(realm, hasUserId);
        int alllength = currentList.size();
        Map<String, ChatSessionModel> map = new HashMap<>();
        for (int j = 0; j < alllength; j++) {
            ChatSessionModel cst = currentList.get(j);
            map.put(cst.getUsr_id(), cst);
        }
        for (int i = 0; i < length; i++) {
            ChatSessionModel csm = parserChatSession(hasUserId, jsonArray.getJSONObject(i));
            String profId = csm.getUsr_id();
            // Server entries carry neither unread nor lastmessage_ts, so without this copy the
            // upsert would reset both to their defaults. Stored sessions that are absent from the
            // server list are left untouched.
            if (map.containsKey(profId)) {
                ChatSessionModel oldcsm = map.get(profId);
                csm.setUnread(oldcsm.getUnread());
                csm.setLastmessage_ts(oldcsm.getLastmessage_ts());
            }
            list.add(csm);
        }
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(list);
            }
        });
        // Queries again after the write, so the result is sorted by lastmessage_ts newest first
        // and includes both the merged rows and the untouched rows.
        return getAllChatSessionByCurrentLoginUser(realm, hasUserId);
    }

    public static RealmResults<ChatSessionModel> getAllChatSessionByCurrentLoginUser(Realm realm, String hasUserId) {
        // Sorted newest first by lastmessage_ts; sessions whose time was never set keep the
        // default value in that ordering.
        return realm.where(ChatSessionModel.class).equalTo("has_usrid", hasUserId).sort("lastmessage_ts", Sort.DESCENDING).findAll();
    }

    public static ChatSessionModel getChatSessionModel(Realm realm, String usr_id, String hasUserId) {
        return realm.where(ChatSessionModel.class).equalTo("has_usrid", hasUserId).equalTo("usr_id", usr_id).findFirst();
    }

    /**
     * A null model is a no-op. The new total is computed before the transaction: unread 2 with
     * count 3 stores 5. A negative count lowers the total with no floor at zero.
     */
    public static void addChatSessionUnreadCount(Realm realm, final ChatSessionModel chatSessionModel, int count) {
        if (chatSessionModel != null) {
            final int newUnread = chatSessionModel.getUnread() + count;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    chatSessionModel.setUnread(newUnread);
                }
            });
        }
    }


    public static ChatSessionModel saveUserProfileToChatSession(Realm realm, UserProfileBean userProfileBean, String hasUserId) {
        if (userProfileBean == null) return null;

        // Builds a complete unmanaged session from the profile; has_viewed is forced to "1", and
        // numeric profile fields are stored as strings through + "".
        final ChatSessionModel csm = new ChatSessionModel();
        csm.setHas_usrid(hasUserId);
        csm.setUsr_id(userProfileBean.getUsr_id());
        csm.setLast_login(userProfileBean.getLast_login());
        csm.setI_liked(userProfileBean.getI_liked());
        csm.setHas_viewed("1");
        List<PhotoBean> list = userProfileBean.getPublic_photos();
        // Uses the icon of the first public photo, or an empty string when the list is empty.
        csm.setPhoto(list.size() > 0 ? list.get(0).getIcon() : "");
        csm.setState(userProfileBean.getState());
        csm.setMatch_gender(userProfileBean.getMatch_gender() + "");
        csm.setCity(userProfileBean.getCity());
        csm.setLatitude(userProfileBean.getLatitude());
        csm.setMembership(userProfileBean.getMembership() + "");
        csm.setBirthday(userProfileBean.getBirthday());
        csm.setGender(userProfileBean.getGender() + "");
        csm.setCountry(userProfileBean.getCountry());
        csm.setLongitude(userProfileBean.getLongitude());
        csm.setPhoto_verified_status(userProfileBean.getPhoto_verified_status() + "");
        csm.setLiked_me(userProfileBean.getLiked_me());
        csm.setUsername(userProfileBean.getUsername());
        csm.setSettings(JSON.toJSONString(userProfileBean.getSettings()));
        ChatSessionModel stored = getChatSessionModel(realm, userProfileBean.getUsr_id(), hasUserId);
        // Only unread is carried over from the stored row; every other field comes from the
        // profile.
        if (stored != null) csm.setUnread(stored.getUnread());
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // csm keeps the stored unread count and leaves lastmessage_ts at its default, so
                // this upsert replaces the stored time until it is restored below.
                realm.insertOrUpdate(csm);
            }
        });
        // Restores lastmessage_ts from the newest stored message, because the upsert above
        // replaced it with the default.
        ChatHelper.refreshLastMessage(realm, hasUserId, userProfileBean.getUsr_id());
        // Returns the managed row read back from Realm, not the unmanaged csm that was built
        // above.
        return ChatHelper.getChatSessionModel(realm, userProfileBean.getUsr_id(), hasUserId);
    }


    public static ChatSessionModel getChatSession(Realm realm, String profId, String hasUserId) {
        return realm.where(ChatSessionModel.class).equalTo("has_usrid", hasUserId).equalTo("usr_id", profId).findFirst();
    }

    public static boolean hasChatSession(Realm realm, String profId, String hasUserId) {
        // Uses the same query as getChatSession and reports only whether a row exists.
        ChatSessionModel model = realm.where(ChatSessionModel.class).equalTo("has_usrid", hasUserId).equalTo("usr_id", profId).findFirst();
        return model != null;
    }

    /**
     * 返回所有的聊天信息
     */
    public static RealmResults<MessageBean> getMessageBean(Realm realm, String profId, String hasUserId) {
        // Oldest first by ts, so the conversation reads top to bottom.
        return realm.where(MessageBean.class).equalTo("has_usrid", hasUserId).equalTo("prof_id", profId).sort("ts", Sort.ASCENDING).findAll();
    }

    /**
     * 返回发送中的消息
     */
    public static RealmResults<MessageBean> getSendingMessageBean(Realm realm, String hasUserId) {
        // Matches rows of this user whose messagestatus equals 1, oldest first.
        return realm.where(MessageBean.class).equalTo("has_usrid", hasUserId).equalTo("messagestatus", 1).sort("ts", Sort.ASCENDING).findAll();
    }


    public static void setMessageStatus(Realm realm, String messageId, final int status) {

        // Looks up the row by message_id alone, with no has_usrid filter, and takes the first
        // match.
        final MessageBean messageBean = realm.where(MessageBean.class).equalTo("message_id", messageId).findFirst();
        // An unknown id returns without opening a transaction.
        if (messageBean == null) return;

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                messageBean.setMessagestatus(status);
            }
        });

    }

    /**
     * 解析服务器返回的数据为 ChatSessionModel
     */
    public static ChatSessionModel parserChatSession(String hasUserId, JSONObject object) {
        // Fills only the keys that are present. unread and lastmessage_ts are never set, which is
        // why parserChatSessionList copies them from stored rows.
        ChatSessionModel csm = new ChatSessionModel();

        csm.setHas_usrid(hasUserId);

        if (object.containsKey("usr_id"))
            csm.setUsr_id(object.getString("usr_id"));
        if (object.containsKey("username"))
            csm.setUsername(object.getString("username"));
        if (object.containsKey("settings"))
            csm.setSettings(object.getString("settings"));
        if (object.containsKey("liked_me"))
            csm.setLiked_me(object.getIntValue("liked_me"));
        if (object.containsKey("photo_verified_status"))
            csm.setPhoto_verified_status(object.getString("photo_verified_status"));
        if (object.containsKey("longitude"))
            csm.setLongitude(object.getString("longitude"));
        if (object.containsKey("country"))
            csm.setCountry(object.getString("country"));

        if (object.containsKey("gender"))
            csm.setGender(object.getString("gender"));
        if (object.containsKey("birthday"))
            csm.setBirthday(object.getString("birthday"));

        if (object.containsKey("membership"))
            csm.setMembership(object.getString("membership"));
        if (object.containsKey("latitude"))
            csm.setLatitude(object.getString("latitude"));
        if (object.containsKey("city"))
            csm.setCity(object.getString("city"));
        if (object.containsKey("state"))
            csm.setState(object.getString("state"));
        if (object.containsKey("photo")) {
            // The photo value is read as a string and parsed again as its own JSON object, and
            // only its icon field is kept.
            JSONObject photoJson = JSON.parseObject(object.getString("photo"));
            if (photoJson.containsKey("icon"))
                csm.setPhoto(photoJson.getString("icon"));
        }
        if (object.containsKey("has_viewed"))
            csm.setHas_viewed(object.getString("has_viewed"));
        if (object.containsKey("i_liked"))
            csm.setI_liked(object.getIntValue("i_liked"));

        if (object.containsKey("last_login"))
            csm.setLast_login(object.getString("last_login"));

        return csm;
    }


}
