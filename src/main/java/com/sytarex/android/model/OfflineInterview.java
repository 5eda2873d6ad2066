/*
 * Serializable interview record that combines a company, candidate and question template with job
 * details and IDs, plus a lazily built sample interview. getDefault assembles the sample from
 * localized strings and the shared default Company, Interviewee and QuestionTemplate. It tags the
 * sample with TYPE_SAMPLE, which is what isSample checks. getQuestion finds questions in the
 * template by their one-based index.
 */
package com.sytarex.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.sytarex.android.R;

import java.io.Serializable;
import java.util.List;

public class OfflineInterview implements OfflineInterviewDefines, Serializable {


    private static OfflineInterview sInterview;
    private Company company;
    private String id;
    private String title;
    private String type;
    private String position;
    private String status;
    private Interviewee candidate;
    private String requirement;
    private QuestionTemplate question_template;
    private String end_time;
    private String description;
    private String interview_id;
    private String candidate_interview_id;
    private String invite_code;
    /**
     * False by default, and changed only through setUploadWith3g.
     */
    private boolean uploadWith3g = false;

    public boolean isUploadWith3g() {
        return uploadWith3g;
    }

    public void setUploadWith3g(boolean uploadWith3g) {
        this.uploadWith3g = uploadWith3g;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public Company getCompany() {
        return company;
    }

    public String getTitle() {
        return title;
    }

    public String getRequirement() {
        return requirement;
    }

    public String getPosition() {
        return position;
    }

    public String getDescription() {
        return description;
    }

    public String getEndDate() {
        return end_time;
    }

    public String getInterviewID() {
        return interview_id;
    }

    public QuestionTemplate getQuestionTemplate() {
        return question_template;
    }

    public Interviewee getInterviewee() {
        return candidate;
    }

    public String getInviteCode() {
        return invite_code;
    }

    /**
     * index is zero-based. It matches the question whose own index minus one equals it, so index 0
     * finds the question numbered 1. If no number matches, the question at that list position is
     * returned instead. This needs question_template to be non-null, and index to be within the
     * list size when the fallback is used.
     */
    public OfflineQuestion getQuestion(int index) {
        List<OfflineQuestion> list = question_template.getQuestions();
        OfflineQuestion question = null;
        if (list != null) {
            for (OfflineQuestion q : list) {
                if (q.getIndex() - 1 == index) {
                    question = q;
                    break;
                }
            }
        }
        if (question == null) {
            question = list.get(index);
        }
        return question;
    }

    /**
     * TextUtils.equals treats a null type as not being a sample.
     */
    public boolean isSample() {
        return TextUtils.equals(TYPE_SAMPLE, type);
    }

    public String getCandidateInterviewID() {
        return candidate_interview_id;
    }

    /**
     * The sample is created once. The Context from the first call fixes its strings, and later
     * calls return the same instance.
     */
    public static OfflineInterview getDefault(Context context) {
        if (sInterview == null) {
            sInterview = new OfflineInterview();
            sInterview.type = TYPE_SAMPLE;
            sInterview.position = context.getString(R.string.sample_position);
            sInterview.description = context.getString(R.string.sample_job_description);
            sInterview.requirement = context.getString(R.string.sample_job_requirement);
            sInterview.company = Company.getDefaultCompany(context);
            sInterview.candidate = Interviewee.getDefaultInterviewee();
            sInterview.question_template = QuestionTemplate.getDefaultQuestionTemplate(context);
        }
        return sInterview;
    }
}
