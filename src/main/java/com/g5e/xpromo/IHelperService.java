/*
 * Binder interface for the helper service, shaped like AIDL-generated code. Stub is the service
 * side: onTransact reads each call's arguments from the parcel, runs the implementation and writes
 * the result. Proxy is the client side, which asInterface returns for binders in another process;
 * it writes the same parcel layout and reads the reply. Both sides must agree on the descriptor,
 * the transaction codes and the order of values in each parcel.
 */
package com.g5e.xpromo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHelperService extends IInterface {
  boolean sendReport(String title, String parameters) throws RemoteException;

  String getPlaygroundJson() throws RemoteException;

  abstract class Stub extends Binder implements IHelperService {
    private static final String DESCRIPTOR = "com.g5e.xpromo.IHelperService";
    /**
     * The codes are positional, with getPlaygroundJson first and sendReport second. Changing
     * either breaks callers built with the other numbering.
     */
    static final int TRANSACTION_getPlaygroundJson = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_sendReport = (IBinder.FIRST_CALL_TRANSACTION + 1);

    public Stub() {
      // Registers this object under the descriptor, so queryLocalInterface in asInterface returns
      // it directly to callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IHelperService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      } else {
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        // A binder in the same process gives back the object itself with no parceling; any other
        // binder is wrapped in a Proxy.
        return (iin instanceof IHelperService) ? (IHelperService) iin : new Proxy(obj);
      }
    }

    public static IHelperService getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }

    public static boolean setDefaultImpl(IHelperService impl) {
      // The default can be set once. A null impl returns false and leaves it unset, and once it is
      // set any further call throws.
      if (Proxy.sDefaultImpl == null) {
        if (impl != null) {
          Proxy.sDefaultImpl = impl;
          return true;
        }
      } else {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }

      return false;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // INTERFACE_TRANSACTION is answered with the descriptor without checking the caller's token.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }

      switch (code) {
        case TRANSACTION_sendReport:
          // Rejects a parcel whose interface token is not this descriptor. The arguments are then
          // read in the order the proxy wrote them: title, then parameters.
          data.enforceInterface(DESCRIPTOR);
          boolean success = sendReport(data.readString(), data.readString());
          reply.writeNoException();
          // The boolean travels as an int, 1 for true and 0 for false.
          reply.writeInt(success ? 1 : 0);
          return true;
        case TRANSACTION_getPlaygroundJson:
          data.enforceInterface(DESCRIPTOR);
          String playgroundJson = getPlaygroundJson();
          reply.writeNoException();
          reply.writeString(playgroundJson);
          return true;
        default:
          break;
      }

      // Unknown codes go to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IHelperService {
      public static IHelperService sDefaultImpl;
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public boolean sendReport(String title, String parameters) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(title);
          data.writeString(parameters);
          // When transact returns false and a default implementation is registered, that
          // implementation answers instead; otherwise the reply is read.
          boolean success = mRemote.transact(TRANSACTION_sendReport, data, reply, 0);

          if (!success && Stub.getDefaultImpl() != null) {
            return Stub.getDefaultImpl().sendReport(title, parameters);
          } else {
            // readException rethrows an exception written by the remote side; otherwise the int
            // that follows is the result.
            reply.readException();
            int result = reply.readInt();
            return result != 0;
          }
        } finally {
          // Both parcels are recycled on every path, including when an exception propagates.
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public String getPlaygroundJson() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          boolean success = mRemote.transact(TRANSACTION_getPlaygroundJson, data, reply, 0);

          if (!success && Stub.getDefaultImpl() != null) {
            return Stub.getDefaultImpl().getPlaygroundJson();
          } else {
            reply.readException();
            return reply.readString();
          }
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  /**
   * Does nothing: reports return false and the playground JSON is null.
   */
  class Default implements IHelperService {
    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public boolean sendReport(String title, String parameters) {
      return false;
    }

    @Override
    public String getPlaygroundJson() {
      return null;
    }
  }
}
