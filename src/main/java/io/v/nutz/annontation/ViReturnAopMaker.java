/*
 * Supplies the interceptor that methods marked @ViReturn run through. The method's return value is
 * wrapped into Result.success, and any Throwable is logged under the method name and turned into
 * Result.error carrying its message.
 */
package io.v.nutz.annontation;

import io.v.nutz.base.result.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.log.Log;
import org.nutz.log.Logs;

@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    private static final Log log = Logs.get();

    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(chain -> {
            try {
                chain.doChain();
                chain.setReturnValue(Result.success(chain.getReturn()));
            } catch (Throwable e) {
                // Runs only when the method threw; the throwable does not propagate, so callers
                // always get a Result, and its msg is null when the exception has no message.
                log.error(method.getName(), e);
                chain.setReturnValue(Result.error(e.getMessage()));
            }
        });
    }
}
