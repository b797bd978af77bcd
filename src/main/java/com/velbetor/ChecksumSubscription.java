/*
 * Computes the actual checksums for a VerificationRequest when an Rx subscriber subscribes. It
 * takes an MD5 for each name in md5Sources and a CRC for each zip entry of each name in
 * crcSources, looking every name up in the files map. All entries and errors are gathered into one
 * VerificationResult, which is emitted once and followed by completion.
 */
package com.velbetor;

import com.velbetor.IntegrityVerifier.FileEntry;
import com.velbetor.IntegrityVerifier.VerificationRequest;
import com.velbetor.IntegrityVerifier.VerificationResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

final class ChecksumSubscription implements Observable.OnSubscribe<VerificationResult>
{
    final VerificationRequest request;
    final Map<String, File> files;

    ChecksumSubscription(VerificationRequest request, Map<String, File> files)
    {
        this.request = request;
        this.files = files;
    }

    @Override
    public void call(Subscriber<? super VerificationResult> subscriber)
    {
        final List<FileEntry> entries = new ArrayList<FileEntry>();
        final List<Throwable> errors = new ArrayList<Throwable>();

        for (String name : request.md5Sources) {
            // A RuntimeException for one source, such as a name with no file in the map, is
            // recorded in errors. It does not stop the remaining sources and is not passed to
            // onError.
            try {
                final String md5 = FileChecksums.fileMd5(files.get(name));
                // The source name goes in the type field and the computed hash in the md5 field,
                // which matches the expected key apk!null!md5 in IntegrityVerifier.compareEntries.
                entries.add(new FileEntry(name, null, "md5", md5, null));
            } catch (RuntimeException e) {
                errors.add(e);
            }
        }

        for (String name : request.crcSources) {
            try {
                for (final Map.Entry<String, String> crcs : FileChecksums.zipEntryCrcs(files.get(name)).entrySet()) {
                    // Each zip entry yields one entry keyed by source and entry name, with the
                    // actual CRC text stored in the md5 field.
                    entries.add(new FileEntry(name, crcs.getKey(), "crc", crcs.getValue(), null));
                }
            } catch (RuntimeException e) {
                errors.add(e);
            }
        }

        subscriber.onNext(new VerificationResult(entries, errors));
        subscriber.onCompleted();
    }
}
