/*
 * Watch-count query model made of numeric fields; toString labels each one, for example vl as
 * video length and lc as loop count, in a single readable line.
 */
package com.lordavex.network.requestmodels;

public class IncreaseWatchCountModel extends QueryModel {
    public double vl;
    public double ld;
    public int lc;
    public int l;
    public int fin;
    public int om;
    public int lm;
    public int f;

    @Override
    public String toString() {
        return "Video Length:" + vl + " Leave Duration:" + ld + " Loop Count:" + lc + " From:" + f + " Index:" + l + " Open Method:" + om + " Leave Method:" + lm + " Final:" + fin;
    }
}
