package com.solsatia;

/**
 * Implemented by the host app: receives the points that the offer server gives for a finished
 * task, and the user's total.
 */
public interface PointListener {
    void givePointResult(int points, int total);
}
