/*
 * Registers handlers for the query-building and after-convert stages that do nothing, so this
 * class adds no fields to the conversion and leaves the converted bills as the mapping produced
 * them.
 */
package kd.pmc.pmpd.opplugin.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ProjectMeetingToTaskCovertPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(ProjectMeetingToTaskCovertPlugin.class);

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

    }

}
