package com.lanvino.common.test;

import android.test.suitebuilder.annotation.SmallTest;

import com.lanvino.common.samples.CalculatorSample;

import junit.framework.TestCase;

/**
 * JUnit 3 style: each public test* method runs on its own, between setUp and tearDown.
 */
public class CalculatorSampleTest extends TestCase{

    public CalculatorSampleTest(){
        super();
    }

    protected void setUp() throws Exception {
        super.setUp();
        System.out.println("Setting up test...");
    }

    /** Test method addition*/
    @SmallTest
    public void testAdd(){
        int x = 3;
        int y = 4;
        //check sum is equal to 27
        int r = CalculatorSample.add(x,y);
        assertEquals("Testing 'add' failed.", 27, r); // <-- this should fail

    }

    /** Test method subtract*/
    @SmallTest
    public void testSubtract(){
        //we will use this for testing
        int x = 3;
        int y = 4;
        //check difference equals -1
        int r = CalculatorSample.subtract(x, y);
        // 3 - 4 = -1.
        assertEquals("Testing 'subtract' failed.", -1, r);
    }

    /** Test method multiply*/
    @SmallTest
    public void testMultiply(){
        //we will use this for testing
        int x = 3;
        int y = 4;
        //check product to be 12
        int r = CalculatorSample.multiply(x, y);
        // 3 * 4 = 12.
        assertEquals("Testing 'multiply' failed.", 12, r);
    }
    /** Test method division*/
    @SmallTest
    public void testDivide(){
        //we will use this for testing
        int x = 3;
        int y = 4;
        //check quotient to be 0
        int r = CalculatorSample.divide(x, y);
        // Integer division truncates toward zero: 3 / 4 = 0.
        assertEquals("Testing 'divide' failed.", 0, r);

    }

    /** The tearDown function just prints a line indicating that the test is
     * about to exit.
     */
    protected void tearDown() throws Exception {
        super.tearDown();
        System.out.println("Tearing down test...");
    }

}
