/*
 * Command-line client that opens one TCP SnowChannel with SecureFilter, sends a MODULE_UPDATE
 * message with a 1 MiB value and prints the reply. It pairs with the server in
 * SnowChannelTest.testSocketHugeSize, which answers with code 0.
 */
package com.seltavel.snowchannel.test;

import com.seltavel.snowchannel.SnowChannel;
import com.seltavel.snowchannel.SnowChannelFactory;
import com.seltavel.snowchannel.SnowMessage;
import com.seltavel.snowchannel.ThisModule;
import com.seltavel.snowchannel.filter.SecureFilter;

/**
 * 세션 진행 연습
 * 
 */
public class TcpClientTest {

	
	public void TcpClient(String address, int port, int timeoutSec)
	{
        SnowMessage request=new SnowMessage();

		try
		{
            SnowChannel channel = SnowChannelFactory.CreateChannel(address, port);
            // Traffic on the channel is dumped to standard output for inspection.
            channel.setDump( System.out );
            
            channel.addFilter(new SecureFilter());
            System.out.println( "SourceChannel:" + channel.getSourceChannel().getClass());
            
            request.setCommand(SnowMessage.Command.LIVE_CHECK);
            
            request.setCommand(SnowMessage.Command.MODULE_UPDATE);
            // 1024 * 1024 = 1,048,576 zero bytes.
            request.addValue(new byte[1024*1024]);
            channel.write( request );
            
            SnowMessage response = channel.read();
            System.out.println( "response:" + response.toString() );
            // Any nonzero code is printed as an error together with its message.
            if ( response.getResponseCode() != 0 )
                System.out.println( "Tcp error!! : " + response.getResponseCode() + ":" + response.getResponseMessage() );
            else
            {
                System.out.println( "Tcp ok!! : " + response.getResponseCode());
            }

            channel.close();
        } catch (Exception e)
        {
			// Every failure is only printed, so main ends normally even when the connection fails.
			e.printStackTrace();
		}
	}
	/**
	 * Tcp Socket연결 테스트프로그램
	 * 
	 * @param args
	 *            프로그램 명령 인수
	 */
	public static void main(String[] args)
	{
		TcpClientTest tc = new TcpClientTest();

		System.out.println("SnowChannel "+ ThisModule.getVersion());

		// args[0] is the host and args[1] the port; a non-numeric port throws
		// NumberFormatException before any connection, and 5000 is passed as timeoutSec.
		tc.TcpClient(args.length > 0 ? args[0] : "172.16.10.14", args.length > 1 ? Integer.parseInt(args[1]) : 37788, 5000);
	}

}
