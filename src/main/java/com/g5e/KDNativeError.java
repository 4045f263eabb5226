/*
 * Unchecked error type carrying one integer code from the constants below; the download wrapper
 * throws it for a missing entry (KD_ENOENT) or an unknown status (KD_EINVAL). Two instances are
 * equal exactly when their codes match, and hashCode and toString depend on the code alone, so
 * instances can be compared or used as keys regardless of stack trace.
 */
package com.g5e;

public class KDNativeError extends Error {
	private static final long serialVersionUID = -9051448844415525341L;
	
	public static final int KD_EACCES       = 1;
	public static final int KD_EADDRINUSE   = 2;
	public static final int KD_EADDRNOTAVAIL= 3;
	public static final int KD_EAFNOSUPPORT = 4;
	public static final int KD_EAGAIN       = 5;
	public static final int KD_EALREADY     = 6;
	public static final int KD_EBADF        = 7;
	public static final int KD_EBUSY        = 8;
	public static final int KD_ECONNREFUSED = 9;
	public static final int KD_ECONNRESET   = 10;
	public static final int KD_EDEADLK      = 11;
	public static final int KD_EDESTADDRREQ = 12;
	public static final int KD_EEXIST       = 13;
	public static final int KD_EFBIG        = 14;
	public static final int KD_EHOSTUNREACH = 15;
	public static final int KD_EHOST_NOT_FOUND = 16;
	public static final int KD_EINVAL       = 17;
	public static final int KD_EIO          = 18;
	public static final int KD_EILSEQ       = 19;
	public static final int KD_EISCONN      = 20;
	public static final int KD_EISDIR       = 21;
	public static final int KD_EMFILE       = 22;
	public static final int KD_ENAMETOOLONG = 23;
	public static final int KD_ENOENT       = 24;
	public static final int KD_ENOMEM       = 25;
	public static final int KD_ENOSPC       = 26;
	public static final int KD_ENOSYS       = 27;
	public static final int KD_ENOTCONN     = 28;
	public static final int KD_ENO_DATA     = 29;
	public static final int KD_ENO_RECOVERY = 30;
	public static final int KD_EOPNOTSUPP   = 31;
	public static final int KD_EOVERFLOW    = 32;
	public static final int KD_EPERM        = 33;
	public static final int KD_ERANGE       = 35;
	public static final int KD_ETIMEDOUT    = 36;
	public static final int KD_ETRY_AGAIN   = 37;

	/**
	 * Set once in the constructor; the only state that equals, hashCode and toString read.
	 */
	public final int code;

	public KDNativeError(int code) {
		this.code = code;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance is never equal to a base instance with
		// the same code.
		if (getClass() != obj.getClass())
			return false;
		
		KDNativeError other = (KDNativeError) obj;
		if (code != other.code)
			return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Yields 31 + code, for example 55 for KD_ENOENT (24), so equal codes always give equal
		// hashes.
		result = prime * result + code;
		
		return result;
	}

	@Override
	public String toString() {
		// Prints for example "KDNativeError [code=24]"; the superclass message is not included.
		return "KDNativeError [code=" + code + "]";
	}

}
