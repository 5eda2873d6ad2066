/*
 * Serializable question set with a total count and a total time in minutes, plus a lazily built
 * sample template of three localized questions.
 */
package com.sytarex.android.model;

import android.content.Context;

import com.sytarex.android.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionTemplate implements Serializable {
    private static QuestionTemplate sInstance;
    private  String                   id;
    private  String                   title;
    private  String                   description;
    private  int                      total_number;
    private  long                     total_time;
    private  List<OfflineQuestion>                   items;

    /**
     * Converts minutes to milliseconds; the sample's 9 becomes 540,000 ms.
     */
    public long getTotalTime() {
        return total_time * 60 * 1000;
    }

    public int getTotalNumber() {
        return total_number;
    }

    public List<OfflineQuestion> getQuestions() {
        return items;
    }

    /**
     * The sample is built once per process. Each sample question gets 180 seconds, an index from 1
     * to 3 and the ID "temp", so the three questions fill the 9-minute total exactly.
     */
    public static QuestionTemplate getDefaultQuestionTemplate(Context context) {
        if (sInstance == null) {
            sInstance = new QuestionTemplate();
            sInstance.title = context.getString(R.string.sample_question_template);
            sInstance.items = new ArrayList<>();
            OfflineQuestion one = new OfflineQuestion();
            one.setTitle(context.getString(R.string.sample_first_question));
            one.setAnswerTime(180);
            one.setIndex(1);
            one.setID("temp");
            sInstance.items.add(one);

            // The variable is reused, but each add stores a distinct new object.
            one = new OfflineQuestion();
            one.setTitle(context.getString(R.string.sample_second_question));
            one.setAnswerTime(180);
            one.setIndex(2);
            one.setID("temp");
            sInstance.items.add(one);

            one = new OfflineQuestion();
            one.setTitle(context.getString(R.string.sample_third_question));
            one.setAnswerTime(180);
            one.setIndex(3);
            one.setID("temp");
            sInstance.items.add(one);

            // The count and total time are set by hand, so they must stay in step with the items
            // added above: three questions of 180 s each make 540 s, or 9 minutes.
            sInstance.total_number = 3;
            sInstance.total_time = 9;
        }
        return sInstance;
    }
}
