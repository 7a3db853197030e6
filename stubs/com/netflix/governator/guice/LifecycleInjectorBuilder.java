/*
 * Stand-in for the outside dependency-injection library's LifecycleInjectorBuilder, over Guice:
 * collects modules, binds the scanned auto-bind classes as eager singletons and the lazy singleton
 * annotations to the singleton scope (made on first use), calls @PostConstruct
 * methods of the objects it builds and hands objects with @PreDestroy methods to the
 * LifecycleManager.
 */
package com.netflix.governator.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.governator.guice.lazy.LazySingleton;
import com.netflix.governator.lifecycle.ClasspathScanner;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class LifecycleInjectorBuilder {

    private final List<Module> modules = new ArrayList<Module>();
    private final List<BootstrapModule> bootstrapModules = new ArrayList<BootstrapModule>();
    private final Set<Class<?>> ignored = new HashSet<Class<?>>();
    private ClasspathScanner scanner;

    public LifecycleInjectorBuilder usingClasspathScanner(ClasspathScanner scanner) {
        this.scanner = scanner;
        return this;
    }

    public LifecycleInjectorBuilder ignoringAutoBindClasses(Collection<Class<?>> classes) {
        ignored.addAll(classes);
        return this;
    }

    public LifecycleInjectorBuilder withAdditionalModules(Module... additional) {
        modules.addAll(Arrays.asList(additional));
        return this;
    }

    public LifecycleInjectorBuilder withAdditionalModules(Iterable<? extends Module> additional) {
        for (Module module : additional) {
            modules.add(module);
        }
        return this;
    }

    public LifecycleInjectorBuilder withBootstrapModule(BootstrapModule module) {
        bootstrapModules.add(module);
        return this;
    }

    public Injector createInjector() {
        final LifecycleManager manager = new LifecycleManager();
        List<Module> all = new ArrayList<Module>(modules);
        all.add(new AbstractModule() {
            @Override
            protected void configure() {
                bind(LifecycleManager.class).toInstance(manager);
                bindScope(LazySingleton.class, Scopes.SINGLETON);
                bindScope(FineGrainedLazySingleton.class, Scopes.SINGLETON);
                for (BootstrapModule bootstrapModule : bootstrapModules) {
                    bootstrapModule.configure(new BootstrapBinder(binder()));
                }
                if (null != scanner) {
                    for (Class<?> clazz : scanner.getClasses()) {
                        // Every non-interface class the scanner returns, except the ignored ones,
                        // becomes an eager singleton here with no check for the AutoBindSingleton
                        // annotation, whereas Governator auto-binds only classes that carry it.
                        if (!ignored.contains(clazz) && !clazz.isInterface()) {
                            bind(clazz).asEagerSingleton();
                        }
                    }
                }
                bindListener(Matchers.any(), new TypeListener() {
                    @Override
                    public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
                        encounter.register(new InjectionListener<I>() {
                            @Override
                            public void afterInjection(I injectee) {
                                boolean destroyable = false;
                                for (Method method : injectee.getClass().getMethods()) {
                                    if (method.getParameterTypes().length != 0) {
                                        continue;
                                    }
                                    if (method.isAnnotationPresent(PostConstruct.class)) {
                                        try {
                                            method.invoke(injectee);
                                        } catch (Exception e) {
                                            throw new RuntimeException("@PostConstruct of " + injectee.getClass().getName() + " failed.", e);
                                        }
                                    }
                                    destroyable |= method.isAnnotationPresent(PreDestroy.class);
                                }
                                if (destroyable) {
                                    manager.add(injectee);
                                }
                            }
                        });
                    }
                });
            }
        });
        return Guice.createInjector(all);
    }
}
