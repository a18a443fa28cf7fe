/*
 * Copies all bytes from a readable channel into a file channel, forces the written content to
 * storage and closes both channels. How the copy runs depends on the API level: older levels copy
 * through stream wrappers and newer levels use a single channel transfer.
 */
package app.core;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class ChannelCopier {

    @SuppressLint("LambdaLast")
    public static void copy(ReadableByteChannel source, FileChannel destinationChannel) throws IOException {

        try {
            // Up to and including API level M, the copy goes through stream wrappers in 4096-byte
            // chunks, and the loop ends when read returns -1 at the end of input.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

                InputStream sourceStream = Channels.newInputStream(source);
                OutputStream destinationStream = Channels.newOutputStream(destinationChannel);

                byte[] bytes = new byte[4096];
                int bytesRead;
                while ((bytesRead = sourceStream.read(bytes)) > 0) {
                    destinationStream.write(bytes, 0, bytesRead);
                }


            } else {

                // Writing starts at file position 0 whatever the channel's current position is,
                // and Long.MAX_VALUE sets no size limit on the transfer.
                destinationChannel.transferFrom(source, 0, Long.MAX_VALUE);

            }

            // Passing false flushes file content to the device but not metadata.
            destinationChannel.force(false);

        } finally {
            // Both channels are closed on every path, including failure, so callers give up
            // ownership and must not reuse them.
            source.close();
            destinationChannel.close();
        }
    }
}
