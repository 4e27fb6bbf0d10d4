package com.lorbelor.Multimodal;

/** The best match of a 1:N search: the user and the two scores (0 to 100). */
public class JXPalmMatchResult {
    public String userId;
    public int printScore;
    public int veinScore;

    public JXPalmMatchResult(String userId, int printScore, int veinScore) {
        this.userId = userId;
        this.printScore = printScore;
        this.veinScore = veinScore;
    }
}
