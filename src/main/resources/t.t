Please wait
Continue
New game
Sound on
Sound off
Help
About
High scores
Exit
Choose your miner
Dan
Rita
No lives left
Time is up
Paused
Get ready!
The exit is open!
Level
Your name: aaa
Green Hills
Old Quarry
Deep Shaft
Crystal Caves
Lava Pits
Frozen Mine
Sunken Halls
Iron Depths
The Core
Collect every gem, then walk into the open exit before the time runs out.|Arrows or 2 4 6 8 move, * pauses, select or 5 leaves the level. After a fall a soft key goes on.|Falling rocks, bombs, monsters and the red floor kill. Cracked floor breaks after two steps.|$0 turns gravity around|$1 bombs become rocks|$2 run faster|$3 monsters become gems|$4 the level turns|$5 the lights go out|$6 cracked floor is mended|A pad carries you to another pad.
Miner|A mining game for phones with a 176x208 screen.|Made by the mining team. Thanks for playing!
Dan climbs out of the last shaft with his pockets full of gems.
Rita climbs out of the last shaft with her bag full of gems.
The mines are quiet again, and the whole town throws a feast for its bravest miner.
Deep under the hills lie nine old mines full of gems. Rocks, bombs and strange creatures guard them. Two brave miners light their lamps and go down to dig the treasure out.
Dan has dug for gems since he could hold a shovel. He is slow to anger and quick with his feet, and he knows how a rock will roll before it moves. His lamp has never gone out.
Rita came to the mines to find her lost brother and stayed for the gems. She reads the cracks in the floor like a map and is not afraid of anything that crawls in the dark.
