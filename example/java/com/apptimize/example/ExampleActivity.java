package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.Namespace;

/** Once the SDK has processed the experiments, calls the public jobs and prints what each returned. */
public class ExampleActivity extends Activity implements Apptimize.OnExperimentsProcessedListener {
    static volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.addOnExperimentsProcessedListener(this);
    }

    @Override
    public void onExperimentsProcessed() {
        if (done) {
            return;
        }
        print("greeting.value()", ApptimizeVar.createString("greeting", "Hello (default)").value());
        Checkout checkout = new Checkout();
        Apptimize.runTest("checkout", checkout);
        print("runTest(checkout) ran", checkout.ran);
        Apptimize.track("purchase");
        print("track(purchase)", "done");
        Apptimize.track("revenue", 9.99);
        print("track(revenue, 9.99)", "done");
        Apptimize.setCustomerUserId("alice");
        print("getCustomerUserId()", Apptimize.getCustomerUserId());
        Apptimize.setAttribute(Namespace.USER, "plan", "gold");
        print("getAttributes(USER)", Apptimize.getAttributes(Namespace.USER));
        print("getTestInfo()", Apptimize.getTestInfo());
        Apptimize.sendResults();
        Apptimize.clearAllData(false);
        print("clearAllData(false)", "done");
        done = true;
    }

    /** A code-block test: the SDK runs the variant method the config names (public, so it can call it). */
    public static class Checkout extends ApptimizeTest {
        String ran;

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void fastCheckout() {
            ran = "fastCheckout";
        }
    }

    private static void print(String call, Object result) {
        System.out.println("example: " + call + " -> " + result);
    }
}
