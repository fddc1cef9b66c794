/*
 * Receives the candidate found by fingerprint matching, or one with id "0" when none matched.
 */
package com.dalsato.services;

import com.dalsato.dbcontoller.CandidateDetail;

public interface ServiceCallback {

    void onLoadCandidateData(CandidateDetail candidateDetail);
}
