/*
 * Expo record of start options: both model paths default to empty, and hand defaults to true.
 */
package expo.modules.gesturecapture

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class GestureStartOptions : Record {
  @Field var faceModelPath: String = ""
  @Field var handModelPath: String = ""
  @Field var hand: Boolean = true
}
