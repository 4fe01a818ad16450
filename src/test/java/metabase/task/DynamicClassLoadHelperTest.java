/*
 * Checks that DynamicClassLoadHelper lets Quartz find job classes that Clojure defines at run
 * time, both through a real scheduler reading an XML jobs file and by direct calls. The helper's
 * methods are backed by Vars in its namespace, so the last test rebinds those Vars to see which
 * one answers each call. The Vars are shared by every test in the class, so any test that rebinds
 * them must restore them.
 */
package metabase.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.Var;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

class DynamicClassLoadHelperTest {
    /**
     * Namespace whose Vars carry the helper's method bodies; the dispatch test rebinds Vars found
     * here.
     */
    private static final String NS = "metabase.task.DynamicClassLoadHelper";

    /**
     * Clojure turns the hyphen in namespace metabase.task.test-job into an underscore in the
     * package of the deftype class.
     */
    private static final String JOB = "metabase.task.test_job.TestJob";

    /**
     * The job class exists only once Clojure defines it at run time, as a user's deftype would, so
     * only a DynamicClassLoader finds it by name.
     */
    @BeforeAll
    static void defineJob() {
        // The latch starts at 1, so a single execute call is enough to release the waiting test.
        Clojure.var("clojure.core", "load-string").invoke(
                "(ns metabase.task.test-job)"
                        + "(def runs (java.util.concurrent.CountDownLatch. 1))"
                        + "(deftype TestJob [] org.quartz.Job (execute [_ _] (.countDown runs)))");
    }

    /**
     * Quartz creates and initializes the helper, loads its parts through it, reads the jobs file
     * and the schema through getResource and getResourceAsStream, and loads the job class with
     * loadClass(String, Class).
     */
    @Test
    void quartzRunsRuntimeDefinedJobFromXmlThroughHelper() throws Exception {
        final Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.classLoadHelper.class", DynamicClassLoadHelper.class.getName());
        props.setProperty("org.quartz.threadPool.threadCount", "1");
        props.setProperty("org.quartz.plugin.jobs.class", "org.quartz.plugins.xml.XMLSchedulingDataProcessorPlugin");
        props.setProperty("org.quartz.plugin.jobs.fileNames", "test-jobs.xml");
        // A missing jobs file then fails scheduler start at once, instead of surfacing only as a
        // ten-second await timeout.
        props.setProperty("org.quartz.plugin.jobs.failOnFileNotFound", "true");
        final Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
        try {
            scheduler.start();
            // The same latch object the job's execute counts down, read through its Var.
            final CountDownLatch runs = (CountDownLatch) ((Var) Clojure.var("metabase.task.test-job", "runs")).deref();
            // await returns false if the job never ran within ten seconds.
            assertTrue(runs.await(10, TimeUnit.SECONDS));
        } finally {
            // Passing true waits for running jobs to finish, so no worker thread outlives the
            // test.
            scheduler.shutdown(true);
        }
    }

    /**
     * Job classes load by the form Quartz uses for them, an unknown name ends in the unwrapped
     * ClassNotFoundException, and the loader handed out by getClassLoader finds the same class.
     */
    @Test
    void loadsRuntimeClassesByNameAndFailsOnUnknownOnes() throws Exception {
        final DynamicClassLoadHelper helper = new DynamicClassLoadHelper();
        final Class<?> job = helper.loadClass(JOB, Job.class);
        assertTrue(Job.class.isAssignableFrom(job));
        // Passing false skips static initialization; assertSame shows the loader returns the very
        // same Class instance.
        assertSame(job, Class.forName(JOB, false, helper.getClassLoader()));
        assertThrows(ClassNotFoundException.class, () -> helper.loadClass("metabase.task.NoSuchJob", Job.class));
    }

    /**
     * A signature Var wins over the shared -loadClass, a new binding takes effect at the next
     * call, and with both unbound loadClass(String) takes the superclass path.
     */
    @Test
    void dispatchesToSignatureVarThenSharedNameThenSuperclass() {
        final DynamicClassLoadHelper helper = new DynamicClassLoadHelper();
        final Var signature = (Var) Clojure.var(NS, "-loadClass-String-Class");
        final Var shared = (Var) Clojure.var(NS, "-loadClass");
        // The original function is saved so the finally block can put it back for later tests.
        final Object sharedFn = shared.getRawRoot();
        try {
            // constantly ignores its arguments, so String.class comes back unchanged even though
            // it is not a Job.
            signature.bindRoot(Clojure.var("clojure.core", "constantly").invoke(String.class));
            assertSame(String.class, helper.loadClass(JOB, Job.class));
            signature.bindRoot(Clojure.var("clojure.core", "constantly").invoke(Integer.class));
            assertSame(Integer.class, helper.loadClass(JOB, Job.class));
            // With the signature Var unbound, the still-bound shared -loadClass answers and loads
            // the real class.
            signature.unbindRoot();
            assertEquals(JOB, helper.loadClass(JOB, Job.class).getName());
            shared.unbindRoot();
            assertEquals(JOB, helper.loadClass(JOB).getName());
            // The two-argument form has no superclass path, so with both Vars unbound it throws.
            assertThrows(UnsupportedOperationException.class, () -> helper.loadClass(JOB, Job.class));
            assertEquals(JOB, helper.superLoadClass(JOB).getName());
        } finally {
            // Runs even after a failed assertion, so a half-finished test never leaves the Vars
            // rebound.
            signature.unbindRoot();
            shared.bindRoot(sharedFn);
        }
    }
}
