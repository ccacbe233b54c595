package com.lordavex.network.responsemodels;

/**
 * coin_data of a gift answer. No member of it is read.
 */
public class CoinData {
}
