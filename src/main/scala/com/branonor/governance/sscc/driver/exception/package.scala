/*
 * Defines the driver's error types, each tagged through a sealed trait with whether the agent must
 * restart after it. Connection errors and every environment-variable error imply a restart, while
 * connection warnings, authorization errors and missing items do not. The message-carrying classes
 * report their own message and cause. Environment-value errors share one message built from a
 * variable name plus optional extra text.
 */
package com.branonor.governance.sscc.driver

import com.branonor.governance.sscc.AgentConfiguration

package object exception {

  // Tells whether the agent has to be restarted after the error
  sealed trait RestartBehaviour {
    def shouldRestart: Boolean
  }

  trait ImpliesRestart extends RestartBehaviour {
    /**
     * Final, so no subclass can flip the restart answer.
     */
    final override def shouldRestart = true
  }

  trait NoRestartNeeded extends RestartBehaviour {
    final override def shouldRestart = false
  }

  case class ConnectionError(message: String, cause: Option[Throwable]) extends Exception with ImpliesRestart {
    override def getMessage(): String = message
    /**
     * With cause None this falls back to the no-argument Exception's cause, which is null.
     */
    override def getCause(): Throwable = cause.getOrElse(super.getCause)
  }

  case class ConnectionWarn(message: String, cause: Option[Throwable]) extends Exception with NoRestartNeeded {
    override def getMessage(): String = message
    override def getCause(): Throwable = cause.getOrElse(super.getCause)
  }

  case class AuthorizationError(message: String, cause: Option[Throwable]) extends Exception with NoRestartNeeded {
    override def getMessage(): String = message
    override def getCause(): Throwable = cause.getOrElse(super.getCause)
  }

  case class RequestedItemNotFound(message: String, cause: Option[Throwable]) extends Exception with NoRestartNeeded {
    override def getMessage(): String = message
    override def getCause(): Throwable = cause.getOrElse(super.getCause)
  }

  trait EnvironmentVariableException extends Exception with ImpliesRestart

  case class MissingEnvironmentVariables(environmentVariables: Seq[String]) extends EnvironmentVariableException {
    /**
     * Seq("A", "B") gives "Missing environment variables: [A],[B]"; an empty Seq gives "[]".
     */
    override def getMessage(): String = s"Missing environment variables: ${environmentVariables.mkString("[", "],[", "]")}"
  }

  trait EnvironmentVariableValueException extends EnvironmentVariableException {
    def envVarName: String
    def additionalMsg: Option[String]

    /**
     * For name X, None gives "Value for X is not valid", and Some("m") gives "Value for X is not
     * valid. m".
     */
    override def getMessage(): String = s"Value for $envVarName is not valid${additionalMsg.map(". " + _).getOrElse("")}"
  }

  case class NotValidEnvironmentVariableValue(environmentVariableName: String,
                                              currentValue: String,
                                              expectedPattern: String) extends EnvironmentVariableValueException {
    override val envVarName: String = environmentVariableName

    override def additionalMsg: Option[String] =
      // The current value and the pattern are written into the message as they are, with no
      // quoting.
      Option(s"Value $currentValue does not meet expected pattern $expectedPattern")
  }

  case object UnsupportedRootInitPath extends EnvironmentVariableValueException {
    /**
     * A singleton with no fields, since the variable name is fixed to the init-path setting.
     */
    override val envVarName: String = AgentConfiguration.ENV_VAR_INIT_PATH_NAME

    override def additionalMsg: Option[String] = Option("Custom driver does not support '/' as init-path")
  }

  case object UnsupportedMultipleInitPaths extends EnvironmentVariableValueException {
    override val envVarName: String = AgentConfiguration.ENV_VAR_INIT_PATH_NAME

    override def additionalMsg: Option[String] =
      Option(
        "Custom driver does not support multiple elements at init-path (comma-separated list). " +
          "Please deploy one agent for each init-path"
      )
  }

  /**
   * Leaving additionalMessage at None gives the bare "is not valid" message.
   */
  case class NotValidEnvironmentVariable(environmentVariableName: String, additionalMessage: Option[String] = None)
    extends EnvironmentVariableValueException {

    override val envVarName: String = environmentVariableName

    override def additionalMsg: Option[String] = additionalMessage
  }

}
