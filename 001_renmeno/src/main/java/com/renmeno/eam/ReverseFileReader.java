/*
 * Reads a file's lines from last to first. The constructor positions at the final byte. Each
 * readLine walks backward to the previous line break, then reverses the collected bytes and
 * decodes them, so multi-byte characters come out intact. A CR LF or LF CR pair counts as one
 * break.
 */
package com.renmeno.eam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * 파일명을 인자로 받아서 전체 파일을 reverse order 로 readLine() 해주는 클래스
 */
public class ReverseFileReader
{
    /**
     * Name of the platform default charset, taken from a reader over an empty stream.
     */
    private static String encoding = new InputStreamReader(new ByteArrayInputStream(new byte[0])).getEncoding(); 
    
    private RandomAccessFile randomfile;
    private long position;
    
    /**
     * Constructor
     * @param filename read 할 파일명(fullpath)
     * @throws IOException 파일 열때 입출력 예외
     */
    public ReverseFileReader(File filename) throws IOException
    {
    	randomfile = new RandomAccessFile(filename, "r");
        
        position = randomfile.length();
        
        randomfile.seek(position);
        
        // RandomAccessFile.readLine returns null only at end of file, so the loop steps back one
        // byte; a non-empty file leaves position at its last byte, and an empty file leaves it at
        // 0.
        String thisLine = randomfile.readLine();
        while(thisLine == null && position > 0)
        {
            position--;
            randomfile.seek(position);
            thisLine = randomfile.readLine();
            randomfile.seek(position);
        }
    }

    /**
     * reverse order 로 readLine()
     * @return new line
     * @throws IOException 파일 입출력 예외
     */
    public String readLine() throws IOException
    {
    	ByteArrayOutputStream bao = new ByteArrayOutputStream();
    	
        if(position < 0 || randomfile.length() == 0)
        {
            return null;
        }

        // Example: for "ab" CR LF "cd" the first call collects d and c, stops at LF, skips the
        // paired CR and returns "cd"; the next returns "ab" and leaves position at -1, so later
        // calls return null.
        while(position >= 0)
        {
            randomfile.seek(position);

            int thisCode = randomfile.readByte();

            // A file that ends in a line break yields an empty string on the first call.
            if((thisCode == '\r') || (thisCode == '\n'))
            {
                // 파일 맨 앞의 줄바꿈이면 앞쪽 바이트가 없다
                if (position > 0)
                {
                    randomfile.seek(position-1);
                    
                    int nextCode = randomfile.readByte();
                    
                    if (((thisCode == '\n') && (nextCode == '\r')) || ((thisCode == '\r') && (nextCode == '\n')))
                    {
                        position--; 
                    }
                }
                
                position--; 
                
                break;
            }
            else
            {
            	bao.write(thisCode);
                
                position--;
            }
        }
        
        byte[] in = bao.toByteArray();
        
        return new String(reverse(in), encoding);
    }
    
    private byte[] reverse(byte[] in)
    {
    	if (in == null || in.length < 2) 
    		return in;
    	
    	byte[] out = new byte[in.length];
        
        for (int i = 0 ; i < in.length ; i ++)
        {
        	out[i] = in[in.length-i-1];
        }
        
        return out;
    }
    
    /**
     * 파일을 close
     * @throws IOException 파일 입출력 예외
     */
    public void close() throws IOException
    {
    	if (randomfile != null)
    		randomfile.close();
    }
}
