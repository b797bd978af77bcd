/*
 * Rx mapping step that pairs the merged actual entries with the expected list through
 * IntegrityVerifier.compareEntries, keeping the errors list unchanged.
 */
package com.velbetor;

import com.velbetor.IntegrityVerifier.FileEntry;
import com.velbetor.IntegrityVerifier.VerificationResult;

import java.util.List;

import rx.functions.Func1;

final class ComparisonFunc implements Func1<VerificationResult, VerificationResult>
{
    final List<FileEntry> expectedEntries;

    ComparisonFunc(List<FileEntry> expectedEntries)
    {
        this.expectedEntries = expectedEntries;
    }

    @Override
    public VerificationResult call(VerificationResult arg)
    {
        final List<FileEntry> entries = IntegrityVerifier.compareEntries(expectedEntries, arg.entries);
        return new VerificationResult(entries, arg.errors);
    }
}
