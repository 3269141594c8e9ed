/*
 * SAX handler that turns the SMS web service XML into thread and message objects, serving both the
 * thread list response and the single-thread messages response. startElement records the current
 * tag, pushes the enclosing one on a stack and opens a fresh text buffer; characters fills that
 * buffer; endElement copies the text into the message, thread or result under construction and
 * pops the enclosing tag back. Finished threads collect in mThreads. After parsing, the two
 * getters copy the request parameters into whichever result was created and attach the threads or
 * the first thread's messages.
 */
package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsMessage;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.SmsThread;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmsXmlHandler extends DefaultHandler {

	final static private String LOG_TAG = "SmsThreadsXMLHandler";

    // This is the number of messages or threads the caller desired from the server implying a "load earlier" button may be available
    private int mMessagesRequested, mOffset, mCount;
    private SmsThreadsParsedResult mSmsThreadsParsedResult;
    private SmsMessagesParsedResult mSmsMessagesParsedResult;
    /**
     * Set only by the error constructor; the other constructor leaves it null.
     */
    public SmsSyncController.ESmsSyncFailureReason error = null;

    private ArrayList<SmsThread> mThreads = new ArrayList<SmsThread>();
    private SmsThread mWorkingThread = null;
    private SmsMessage mWorkingMessage = null;
    /**
     * Tag currently open; together with mTags it mirrors the element nesting, e.g. inside To then
     * Contact this is CONTACT and the stack top is TO.
     */
    private EXmlTag mWorkingTag = null;
    private StringBuilder mWorkingBuffer = null;
    private Stack<EXmlTag> mTags = new Stack<EXmlTag>();

    private enum EXmlTag
    {
        SMSTHREADS,SMSTHREAD,SMSMESSAGE,MESSAGELIFEINDAYS,NUMBEROFTHREADSINACCOUNT,SMSTHREADSUMMARY,MOSTRECENTSMSMESSAGE, TO, FROM, CONTACT, DATE, SUBJECT, BODYSUMMARY, BODYSIZE, DIRECTION, UNKNOWN
    }

    public SmsXmlHandler( int aMessagesRequested, int aOffset, int aCount )
    {
        super();
        mMessagesRequested = aMessagesRequested;
        mOffset = aOffset;
        mCount = aCount;
    }

    public SmsXmlHandler(SmsSyncController.ESmsSyncFailureReason aError )
	{
		error = aError;
	}

    private EXmlTag stringToEnum(String str)
    {
        // Matches the local name ignoring case; any other element becomes UNKNOWN and is still
        // tracked on the stack like the rest.
        return str.equalsIgnoreCase("contact")? EXmlTag.CONTACT :
                str.equalsIgnoreCase("to")? EXmlTag.TO :
                str.equalsIgnoreCase("from")? EXmlTag.FROM :
                str.equalsIgnoreCase("date")? EXmlTag.DATE :
                str.equalsIgnoreCase("subject")? EXmlTag.SUBJECT :
                str.equalsIgnoreCase("bodySummary")? EXmlTag.BODYSUMMARY :
                str.equalsIgnoreCase("bodySize")? EXmlTag.BODYSIZE :
                str.equalsIgnoreCase("direction")? EXmlTag.DIRECTION :
                str.equalsIgnoreCase("mostRecentSMSMessage")? EXmlTag.MOSTRECENTSMSMESSAGE :
                str.equalsIgnoreCase("SMSThreadSummary")? EXmlTag.SMSTHREADSUMMARY :
                str.equalsIgnoreCase("numberOfThreadsInAccount")? EXmlTag.NUMBEROFTHREADSINACCOUNT :
                str.equalsIgnoreCase("messageLifeInDays")? EXmlTag.MESSAGELIFEINDAYS :
                str.equalsIgnoreCase("SMSMessage")? EXmlTag.SMSMESSAGE :
                str.equalsIgnoreCase("SMSThread")? EXmlTag.SMSTHREAD :
                str.equalsIgnoreCase("SMSThreads")? EXmlTag.SMSTHREADS :
                    EXmlTag.UNKNOWN;
    }

    @Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        EXmlTag t = stringToEnum(localName);
        // The tag being replaced is saved so endElement can restore it; the first element finds no
        // tag to save.
        if (mWorkingTag != null)
            mTags.push(mWorkingTag);

        switch (t)
        {
            case SMSTHREADS:
                mSmsThreadsParsedResult = new SmsThreadsParsedResult();
        		if(attributes.getValue("status") != null)
        		{
        			// Only a status of completed, ignoring surrounding spaces and case, marks the
        			// server-side sync complete; any other value marks it not complete.
        			mSmsThreadsParsedResult.setServerSideSyncCompleted(attributes.getValue("status").trim().equalsIgnoreCase("completed"));
        		}
                // Set the apiVersion to v2 if we're using the right namespace.
                if (uri.equalsIgnoreCase("urn:com:rogers:rci:cloe:sms:model:schema:v2")){
                	mSmsThreadsParsedResult.apiVersion = 2;
                }
            	break;
            case SMSTHREADSUMMARY:
            case SMSTHREAD:
                // Thread elements without a threadId come from the messages response, so the
                // messages result is created here as well.
                if (attributes.getValue("threadId") == null){
                	// a thread without an id carries the messages of a single thread
                	mSmsMessagesParsedResult = new SmsMessagesParsedResult();
                	mWorkingThread = new SmsThread();
                } else {
                	mWorkingThread = new SmsThread(attributes.getValue("threadId").trim());
                }
            	break;
            case MOSTRECENTSMSMESSAGE:
            case SMSMESSAGE:
                // The new message becomes the target of the field tags that follow until its own
                // end tag.
                mWorkingMessage = new SmsMessage(attributes.getValue("messageId").trim());
            	break;
            default:
            	break;
        }
        // Keep track of which tag we're in
        mWorkingTag = t;

        // If this is the body of the message it can be more than just a single sentence
        if( EXmlTag.BODYSUMMARY == t || EXmlTag.SUBJECT == t )
        	mWorkingBuffer = new StringBuilder(200);
        else
	        mWorkingBuffer = new StringBuilder(20);
	}

	@Override public void endElement(String uri, String localName, String qName) throws SAXException
	{
        EXmlTag t = stringToEnum(localName);

        // An end tag that does not match the open tag is ignored, and the stack is left unpopped.
        if( t != mWorkingTag ) return;
        
		switch( mWorkingTag )
        {
            case SMSTHREADSUMMARY:
            case SMSTHREAD:
                mThreads.add(mWorkingThread);
                mWorkingThread = null;
            	break;
            case MOSTRECENTSMSMESSAGE:
            case SMSMESSAGE:
                // The finished message is attached to the thread it is nested in.
                mWorkingThread.messages.add(mWorkingMessage);
                mWorkingMessage = null;
            	break;
            case CONTACT:
                // The stack top is the element enclosing Contact, so a contact under To fills the
                // recipient and one under any other parent fills the sender.
                if( EXmlTag.TO == mTags.peek() )
                    mWorkingMessage.to = mWorkingBuffer.toString();
                else
                    mWorkingMessage.from = mWorkingBuffer.toString();
            	break;
            case DATE:
                // The text is parsed as an ISO 8601 date by the sync controller.
                mWorkingMessage.date = SmsSyncController.convertDateFromISO8601String( mWorkingBuffer.toString() );
            	break;
            case SUBJECT:
                mWorkingMessage.subject = mWorkingBuffer.toString();
            	break;
            case BODYSUMMARY:
                mWorkingMessage.body = mWorkingBuffer.toString();
            	break;
            case DIRECTION:
                // Only the first character decides: Received or received yields received, anything
                // else such as Sent yields sent.
                if( mWorkingBuffer.charAt(0) == 'R' || mWorkingBuffer.charAt(0) == 'r' )
                    mWorkingMessage.direction = SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived;
                else
                    mWorkingMessage.direction = SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionSent;
            	break;
            case NUMBEROFTHREADSINACCOUNT:
                // Integer.parseInt throws NumberFormatException on non-numeric text, which
                // propagates out of the parse.
                mSmsThreadsParsedResult.setThreadCount( Integer.parseInt( mWorkingBuffer.toString() ) );
            	break;
            default:
        	break;
        }

        // Restores the enclosing tag; after the root element closes the stack is empty and the
        // root stays current.
        if(!mTags.isEmpty())
            mWorkingTag = mTags.pop();
	}

    /** Accumulate character sequences, attributes are not available here. */
    @Override public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may deliver one text node in several calls, so each piece is appended to the buffer
        // the current element opened.
        mWorkingBuffer.append(ch, start, length);
    }

    public SmsThreadsParsedResult getParsedThreadsResults()
    {
        // Null when no SMSThreads root was seen; otherwise the request parameters and all
        // collected threads are attached.
        if( mSmsThreadsParsedResult != null ) {
            // save the data used to query the webservice so this info available in this class
            mSmsThreadsParsedResult.messagesRequested = mMessagesRequested;
            mSmsThreadsParsedResult.offset = mOffset;
            mSmsThreadsParsedResult.count = mCount;

            mSmsThreadsParsedResult.setThreads(mThreads);
        }
        return mSmsThreadsParsedResult;
    }

    public SmsMessagesParsedResult getParsedMessagesResults()
    {
        if( mSmsMessagesParsedResult != null ) {
            // save the data used to query the webservice so this info available in this class
            mSmsMessagesParsedResult.messagesRequested = mMessagesRequested;
            mSmsMessagesParsedResult.offset = mOffset;
            mSmsMessagesParsedResult.count = mCount;

            // Only the first collected thread's messages are used; with no thread collected,
            // setMessages is not called.
            if( mThreads.size() > 0 )
                mSmsMessagesParsedResult.setMessages( mThreads.get(0).messages );
        }
        return mSmsMessagesParsedResult;
    }
}
