// Replacement for AWS's KinesisRecorder (aws-android-sdk-kinesis, not served): records are kept as
// files in the recorder's folder across restarts; submitAllRecords hands each one on (prints it,
// as there is no Kinesis service here) and removes it.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class KinesisRecorder {

    private final File directory;
    private long next;

    /**
     * Region and credentials are ignored here; the AWS recorder uses them to reach Kinesis when
     * submitting.
     */
    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        this.directory = directory;
        directory.mkdirs();
        for (File f : records()) {
            next = Math.max(next, Long.parseLong(f.getName().split("\\.")[0]) + 1);
        }
    }

    private File[] records() {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".record"));
        Arrays.sort(files);
        return files;
    }

    /** Saves one record for the named stream: "<number>.<stream>.record". */
    public synchronized void saveRecord(byte[] data, String streamName) {
        try {
            Files.write(new File(directory, String.format("%019d.%s.record", next++, streamName)).toPath(), data);
        } catch (IOException e) {
            throw new AmazonClientException("Failed to save record", e);
        }
    }

    public synchronized void submitAllRecords() {
        for (File f : records()) {
            try {
                String stream = f.getName().split("\\.")[1];
                System.out.println("Kinesis " + stream + " <- " + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                Files.delete(f.toPath());
            } catch (IOException e) {
                throw new AmazonClientException("Failed to submit " + f, e);
            }
        }
    }
}
