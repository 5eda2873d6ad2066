/*
 * Column names of the interview table, shared by the Interview row class, its table schema and the
 * code that builds selections and ContentValues for it.
 */
package com.sytarex.android.service.offline;

public interface IInterviewDefines {
    String TITLE = "title";
    String INTERVIEW_ID = "interview_id";
    String QUESTION_COUNT = "question_count";
    String QUESTION_LENGTH = "question_length";
    String FINISH_TIME = "finish_time";
    String END_DATE = "end_date";
    String TYPE = "type";
    String STATUS = "status";
    String POSITION = "position";
    String DESCRIPTION = "description";
    String COMPANY = "company";
    String LOGO = "logo";
    String CANDIDATE_INTERVIEW_ID = "candidate_interview_id";
}
