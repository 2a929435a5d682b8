// Stand-in for the Sunmi printer service's result callback (a device's AIDL type, not rebuilt); the app always passes null.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}
