package ixbedex.programmer.autopost_facebook;

/**
 * One row of table POST as F_Post and F_Posted list it.
 */
public class PostDetail {
    private long id;
    private String message;
    private long postTime;

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }
}
