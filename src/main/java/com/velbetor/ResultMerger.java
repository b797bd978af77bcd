/*
 * Rx reduce step that concatenates two results into new lists, the first result's entries and
 * errors before the second's. Neither input is changed, so the seed in IntegrityVerifier.verify is
 * not mutated.
 */
package com.velbetor;

import com.velbetor.IntegrityVerifier.FileEntry;
import com.velbetor.IntegrityVerifier.VerificationResult;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func2;

final class ResultMerger implements Func2<VerificationResult, VerificationResult, VerificationResult>
{
    public VerificationResult call(VerificationResult one, VerificationResult two)
    {
        List<FileEntry> entries = new ArrayList<FileEntry>(one.entries);
        entries.addAll(two.entries);

        List<Throwable> errors = new ArrayList<Throwable>(one.errors);
        errors.addAll(two.errors);

        return new VerificationResult(entries, errors);
    }
}
