/*
 * Wraps a stream with an InflaterInputStream, keeps a running CRC32 over every decompressed byte
 * that read returns, and latches end of stream so later reads return -1 without touching the
 * inflater. close runs at most once and also sets end of stream; any read after close throws
 * IOException.
 */
package com.gprinter.zb;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

class CustomGZIPInputStream extends InflaterInputStream {
	public static final int GZIP_MAGIC = GZIPInputStream.GZIP_MAGIC;
	protected CRC32 crc;
	protected boolean eos;
	private boolean closed;

	private void ensureOpen() throws IOException {
		if (closed) {
			throw new IOException("Stream Closed");
		}
	}

	public CustomGZIPInputStream(InputStream in, int size)
			throws IOException {
		super(in);
		this.crc = new CRC32();
		this.closed = false;
		this.crc.reset();
	}

	public CustomGZIPInputStream(InputStream in)
			throws IOException {
		this(in, 512);
	}

	public int read(byte[] buffer, int offset, int length)
			throws IOException {
		ensureOpen();
		// Once the inflater has reported -1, every later read returns -1 at once.
		if (this.eos) {
			return -1;
		}
		int count = super.read(buffer, offset, length);
		if (count == -1) {
			this.eos = true;
		} else {
			// Only the count bytes written at offset enter the CRC, so the checksum covers exactly
			// the bytes handed to callers.
			this.crc.update(buffer, offset, count);
		}
		return count;
	}

	public void close() throws IOException {
		if (!this.closed) {
			super.close();
			this.eos = true;
			this.closed = true;
		}
	}
}
