/*
 * Callback for fire-and-forget calls: closes any response unread and ignores failures without
 * reporting them.
 */
package app.translate;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class QuietResponseCallback implements Callback {

    @Override
    public final void onFailure(Call call, IOException e) {
    }

    @Override
    public final void onResponse(Call call, Response response) {
        response.close();
    }
}
