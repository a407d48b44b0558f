/*
 * Stand-in for the system's media session service, for the example and tests only: Robolectric's
 * own hands each session a proxy that drops transport controls. Each session made here keeps its
 * metadata and playback state for its controllers, and hands their transport calls (play,
 * playFromMediaId, seekTo...) on to the session's callback, as the system does.
 */
package io.curio.stubs;

import android.content.Context;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Process;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class MediaSessionServiceStandIn {

    /** Puts the stand-in behind the context's MediaSessionManager; call it before any session is made. */
    public static void install(Context context) throws ReflectiveOperationException {
        MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        Field service = MediaSessionManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(manager, proxy(ISessionManager.class, (method, args) ->
                method.getName().equals("createSession") ? session((ISessionCallback) args[1]) : null));
    }

    private static ISession session(final ISessionCallback callback) {
        final Object[] metadataAndState = new Object[2];
        final ISessionController controller = proxy(ISessionController.class, (method, args) -> {
            switch (method.getName()) {
                case "getMetadata":
                    return metadataAndState[0];
                case "getPlaybackState":
                    return metadataAndState[1];
                default:
                    return forward(callback, method, args);
            }
        });
        return proxy(ISession.class, (method, args) -> {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "setMetadata":
                    metadataAndState[0] = args[0];
                    return null;
                case "setPlaybackState":
                    metadataAndState[1] = args[0];
                    return null;
                // Session calls other than these three, such as setActive or destroy, are dropped
                // here, while the system service acts on them.
                default:
                    return null;
            }
        });
    }

    /** play(pkg) goes on as onPlay(pkg, pid, uid), seekTo(pkg, pos) as onSeekTo(pkg, pid, uid, pos)... */
    private static Object forward(ISessionCallback callback, Method call, Object[] args) throws Exception {
        String name = "on" + Character.toUpperCase(call.getName().charAt(0)) + call.getName().substring(1);
        int count = args == null ? 0 : args.length;
        for (Method target : ISessionCallback.class.getMethods()) {
            if (target.getName().equals(name) && count > 0 && target.getParameterCount() == count + 2) {
                Object[] passed = new Object[count + 2];
                passed[0] = args[0];
                passed[1] = Process.myPid();
                passed[2] = Process.myUid();
                System.arraycopy(args, 1, passed, 3, count - 1);
                target.invoke(callback, passed);
            }
        }
        return call.getReturnType() == boolean.class ? false : null;
    }

    interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final Handler handler) {
        final Binder binder = new Binder();
        InvocationHandler invocation = new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                switch (method.getName()) {
                    case "asBinder":
                        return binder;
                    case "hashCode":
                        return System.identityHashCode(self);
                    case "equals":
                        return self == args[0];
                    case "toString":
                        return type.getSimpleName() + " stand-in";
                    default:
                        Object value = handler.handle(method, args);
                        Class<?> returns = method.getReturnType();
                        if (value == null && returns.isPrimitive() && returns != void.class)
                            return returns == boolean.class ? false : returns == long.class ? 0L
                                    : returns == float.class ? 0f : 0;
                        return value;
                }
            }
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, invocation);
    }
}
