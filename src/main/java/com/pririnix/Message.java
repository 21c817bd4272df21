package com.pririnix;

/**
 *
 *  The model class for storing the messages into the database.
 *
 */
class Message {

    private int _id;
    private String _title;
    private String _body;
    /**
     * Epoch millis as a decimal string; the activities parse it with Long.valueOf.
     */
    private String _date;

    /**
     * Empty instance to be filled through the setters.
     */
    Message() {
    }

    Message(int id, String title, String body, String date) {
        this._id = id;
        this._title = title;
        this._body = body;
        this._date = date;
    }

    /**
     * _id stays 0 here, as for a message not yet stored.
     */
    Message(String title, String body, String date) {
        this._title = title;
        this._body = body;
        this._date = date;
    }

    String getTitle() {
        return this._title;
    }

    void setTitle(String title) {
        this._title = title;
    }

    String getBody() {
        return this._body;
    }

    void setBody(String body) {
        this._body = body;
    }

    int getId() {
        return this._id;
    }

    void setId(int id) {
        this._id = id;
    }

    String getDate() {
        return this._date;
    }

    void setDate(String date) {
        this._date = date;
    }
}
