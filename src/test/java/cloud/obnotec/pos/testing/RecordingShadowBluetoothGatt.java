package cloud.obnotec.pos.testing;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Records every characteristic write (the stock shadow keeps only the latest bytes). With
 * {@link #answerMtu} false the printer leaves an MTU request unanswered.
 */
@Implements(BluetoothGatt.class)
public class RecordingShadowBluetoothGatt extends ShadowBluetoothGatt {
    public static final List<byte[]> WRITES = Collections.synchronizedList(new ArrayList<>());
    public static boolean answerMtu = true;

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        return !answerMtu || super.requestMtu(mtu);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] v = characteristic.getValue();
        WRITES.add(v == null ? null : v.clone());
        return super.writeCharacteristic(characteristic);
    }
}
