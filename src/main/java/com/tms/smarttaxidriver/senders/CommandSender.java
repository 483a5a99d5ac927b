/*
 * Sends one command in the background, passing along the command's IgnoreIfError flag and a
 * ResultMessage that the caller keeps a reference to.
 */
package com.tms.smarttaxidriver.senders;

import android.os.AsyncTask;

import com.tms.smarttaxidriver.data.CommonCommandModel;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.utils.Logger;

public class CommandSender extends AsyncTask<Void, Void, Void> {

    private CommonCommandModel command;
    private ResultMessage failMessage;

    public CommandSender(final CommonCommandModel command, final ResultMessage failMessage){

        this.command = command;
        this.failMessage = failMessage;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            ServerConnectionWrapper.getInstance().sendCommand(this.command.Command, this.command.IgnoreIfError, this.failMessage);
        }catch (Exception e){
            Logger.Write("CommandSender error. Ex: {0}", e.getMessage());
        }
        return null;
    }
}
