/*
 * Maps the type strings carried in signaling messages to MsgType constants and back.
 */
package com.sytarex.android.apprtc;

import android.text.TextUtils;

/**
 * Message types exchanged over the WebSocket signaling channel.
 */

public interface IWebSocketDefines {
    public enum MsgType {
        ROOM_INFO("roomInfo"),
        ANSWER("answers"),
        MEDIA_ANSWER("mediaAnswer"),
        MEDIA_OFFER("mediaOffer"),
        USER_LEAVE("userLeave"),
        /**
         * Matching is exact, so changing this string changes which messages getMsgType recognises
         * as JOIN_ROOM.
         */
        JOIN_ROOM("commingRoom"),
        ICE_CANDIDATE("iceCandidate"),
        DIRECT_OFFERS("directOffers"),
        DIRECT_ANSWERS("directAnswers")
        ;
        private String type;

        MsgType(String type) {
            this.type = type;
        }
        public String getValue() {
            return this.type;
        }
        /**
         * Compares msg with each constant's string in turn using TextUtils.equals, which is
         * case-sensitive; every constant is checked. A null or unknown string falls through and
         * returns null, so callers must handle null. Example: "answers" gives ANSWER, while
         * "answer" gives null.
         */
        public static MsgType getMsgType(String msg) {
            MsgType _type = null;
            if(TextUtils.equals(msg, ROOM_INFO.getValue())) {
                _type = ROOM_INFO;
            } else if(TextUtils.equals(msg, MEDIA_ANSWER.getValue())) {
                _type= MEDIA_ANSWER;
            } else if(TextUtils.equals(msg, MEDIA_OFFER.getValue())) {
                _type= MEDIA_OFFER;
            } else if(TextUtils.equals(msg, USER_LEAVE.getValue())) {
                _type= USER_LEAVE;
            } else if(TextUtils.equals(msg, ANSWER.getValue())) {
                _type= ANSWER;
            } else if(TextUtils.equals(msg, JOIN_ROOM.getValue())) {
                _type= JOIN_ROOM;
            } else if(TextUtils.equals(msg, DIRECT_ANSWERS.getValue())) {
                _type= DIRECT_ANSWERS;
            } else if(TextUtils.equals(msg, DIRECT_OFFERS.getValue())) {
                _type= DIRECT_OFFERS;
            } else if(TextUtils.equals(msg, ICE_CANDIDATE.getValue())) {
                _type= ICE_CANDIDATE;
            }
            return _type;
        }
    }
}
