package com.alnenia.swingers.dating.threefun.utils;

import com.alnenia.swingers.dating.threefun.realm.model.MessageBean;

import java.util.Collection;
import java.util.List;

public class CollectionUtil {

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True when the user has sent none of these messages (all of them came in).
     */
    public static boolean notSendMessageForUser(List<MessageBean> messages) {
        for (MessageBean message : messages) {
            if (!message.isComMeg) return false;
        }
        return true;
    }
}
