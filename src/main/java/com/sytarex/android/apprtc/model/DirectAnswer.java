/*
 * Outgoing message that wraps answer SDP text in an SDP object typed "answer", JSON-encoded
 * through BaseModel.
 */
package com.sytarex.android.apprtc.model;

public class DirectAnswer extends BaseModel {

    String action = "directAnswers";

    SDP answer;

    public DirectAnswer(String answerSDP) {
        this.answer = new SDP();
        this.answer.sdp = answerSDP;
        this.answer.type = "answer";
    }
}
