/*
 * Serializable answer reference attached to an OfflineQuestion; this class declares no accessors
 * for its fields.
 */
package com.sytarex.android.model;

import java.io.Serializable;

public class Answer implements Serializable {
    private String type;// 答案类型
    private String bucket;// 云存储bucket名
    private String doc_id;
}
