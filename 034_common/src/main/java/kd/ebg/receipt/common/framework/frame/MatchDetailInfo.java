/*
 * Pairs a stored detail record with one reported by the bank, plus a match score that callers set.
 * The natural ordering puts higher scores first, so sorting a list of candidates puts the best
 * matches at the front.
 */
package kd.ebg.receipt.common.framework.frame;

import kd.ebg.receipt.common.model.DetailInfo;

public class MatchDetailInfo implements Comparable<MatchDetailInfo> {

    private DetailInfo detailInfoDb;
    private DetailInfo detailInfoBank;
    private int score;

    public MatchDetailInfo(DetailInfo detailInfoDb, DetailInfo detailInfoBank) {
        this.detailInfoDb = detailInfoDb;
        this.detailInfoBank = detailInfoBank;
    }

    @Override
    public int compareTo(MatchDetailInfo o) {
        // Subtracting this score from the other gives descending order: with scores 5 and 3, the 5
        // pair gets 3 - 5 = -2 and sorts first. The score stays 0 until setScore is called.
        return o.score - this.score;
    }

    public DetailInfo getDetailInfoDb() {
        return detailInfoDb;
    }

    public void setDetailInfoDb(DetailInfo detailInfoDb) {
        this.detailInfoDb = detailInfoDb;
    }

    public DetailInfo getDetailInfoBank() {
        return detailInfoBank;
    }

    public void setDetailInfoBank(DetailInfo detailInfoBank) {
        this.detailInfoBank = detailInfoBank;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
